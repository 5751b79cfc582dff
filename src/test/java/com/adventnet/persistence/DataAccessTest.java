/*
 * Tests the data access layer on a fresh database each time. Rows are built in a
 * WritableDataObject, written with DataAccess.add, and read back with Criteria both in SQL and in
 * memory. They are then changed and written with update, and grouped in transactions. Further
 * tests cover personality configurations, the schema browser rebuilding table definitions from the
 * meta tables, and dropping a table. describe renders a table definition as text so that
 * definitions can be compared before and after a rebuild.
 */
package com.adventnet.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.MetaDataAccess;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.personality.PersonalityConfigurationUtil;

import java.net.URL;
import java.util.Iterator;

import org.junit.Before;
import org.junit.Test;

public class DataAccessTest
{
	@Before
	public void freshDB() throws Exception
	{
		TestDB.fresh();
	}

	/** Two records: a.xml owned by Persistence with a ConfFile under eeartemp, b.xml with a ConfFile elsewhere. */
	private static void addRecords() throws Exception
	{
		// All rows go into one DataObject and one add call. The child rows copy the CRID the
		// record row holds before anything is written, and after add the database shows the same
		// CRID in all three tables: 1 for a.xml, 2 for b.xml.
		DataObject dobj = new WritableDataObject();
		for (String name : new String[]{"a.xml", "b.xml"})
		{
			Row record = new Row("ConfigurationRecord");
			record.set("CRNAME", name);
			dobj.addRow(record);
			if (name.equals("a.xml"))
			{
				Row owned = new Row("ModuleOwnedCR");
				// ModuleOwnedCR's first column is set by position from the record's first column.
				// The assertions below read both as CRID.
				owned.set(1, record.get(1));
				owned.set("OWNERMODULENAME", "Persistence");
				dobj.addRow(owned);
			}
			Row confFile = new Row("ConfFile");
			confFile.set("URL", (name.equals("a.xml") ? "file:/x/eeartemp/" : "file:/x/other/") + name);
			confFile.set("CRID", record.get("CRID"));
			dobj.addRow(confFile);
		}
		DataAccess.add(dobj);
	}

	private static String crNames(DataObject dobj)
	{
		StringBuilder names = new StringBuilder();
		// Iterating column 2 of ConfigurationRecord yields each row's name, per the expected
		// outputs. The names are joined by single spaces.
		for (Iterator it = dobj.get("ConfigurationRecord", 2); it.hasNext();)
		{
			names.append(it.next()).append(' ');
		}
		return names.toString().trim();
	}

	@Test
	public void sharedHoldersAndCriteriaInSQLAndInMemory() throws Exception
	{
		addRecords();
		assertEquals("[1 a.xml, 2 b.xml]", TestDB.query("SELECT CONCAT(CRID, ' ', CRNAME) FROM ConfigurationRecord ORDER BY CRID").toString());
		assertEquals("[1 file:/x/eeartemp/a.xml, 2 file:/x/other/b.xml]", TestDB.query("SELECT CONCAT(CRID, ' ', URL) FROM ConfFile ORDER BY CRID").toString());
		assertEquals("[1]", TestDB.query("SELECT CRID FROM ModuleOwnedCR").toString());

		assertEquals("a.xml", crNames(DataAccess.get("ConfigurationRecord", new Criteria(new Column("ModuleOwnedCR", "OWNERMODULENAME"), "Persistence", Criteria.EQUAL))));
		assertEquals("b.xml", crNames(DataAccess.get("ConfigurationRecord", new Criteria(new Column("ConfFile", "URL"), "*/other/*", Criteria.LIKE))));
		assertEquals("a.xml b.xml", crNames(DataAccess.get("ConfigurationRecord", new Criteria(new Column("ConfigurationRecord", "CRNAME"), new String[]{"a.xml", "b.xml"}, Criteria.IN))));

		DataObject all = DataAccess.get("ConfigurationRecord", (Criteria) null);
		// deleteRows and getRow act on the fetched DataObject. Deleting every name not equal to
		// a.xml leaves only a.xml.
		all.deleteRows("ConfigurationRecord", new Criteria(new Column("ConfigurationRecord", "CRNAME"), "a.xml", Criteria.NOT_EQUAL));
		assertEquals("a.xml", crNames(all));
		assertEquals("a.xml", all.getRow("ConfigurationRecord", new Criteria(new Column("ConfigurationRecord", "CRNAME"), "a*", Criteria.LIKE)).get(2));
		// The only row left has CRID 1, so no row matches 2 or 3 and getRow returns null.
		assertNull(all.getRow("ConfigurationRecord", new Criteria(new Column("ConfigurationRecord", "CRID"), new Object[]{2L, 3L}, Criteria.IN)));
	}

	@Test
	public void rememberedOperationsAndTransactions() throws Exception
	{
		addRecords();
		DataObject dobj = DataAccess.get("ConfigurationRecord", (Criteria) null);
		Row a = dobj.getRow("ConfigurationRecord", new Criteria(new Column("ConfigurationRecord", "CRNAME"), "a.xml", Criteria.EQUAL));
		a.set("CRNAME", "a2.xml");
		// The rename, the deletion of b.xml and the new c.xml are all recorded in dobj and written
		// by one update call. c.xml receives CRID 2, and b.xml's ConfFile row disappears with it.
		dobj.updateRow(a);
		dobj.deleteRows("ConfigurationRecord", new Criteria(new Column("ConfigurationRecord", "CRNAME"), "b.xml", Criteria.EQUAL));
		Row c = new Row("ConfigurationRecord");
		c.set("CRNAME", "c.xml");
		dobj.addRow(c);
		DataAccess.update(dobj);
		assertEquals("[1 a2.xml, 2 c.xml]", TestDB.query("SELECT CONCAT(CRID, ' ', CRNAME) FROM ConfigurationRecord ORDER BY CRID").toString());
		assertEquals("[1]", TestDB.query("SELECT CRID FROM ConfFile").toString());

		// The first pass adds dsfalse and rolls back, and the second adds dstrue and commits, so
		// only dstrue remains.
		for (boolean commit : new boolean[]{false, true})
		{
			DataAccess.getTransactionManager().begin();
			DataObject added = new WritableDataObject();
			Row row = new Row("DataSource");
			row.set(1, "ds" + commit);
			added.addRow(row);
			DataAccess.add(added);
			if (commit)
			{
				DataAccess.getTransactionManager().commit();
			}
			else
			{
				DataAccess.getTransactionManager().rollback();
			}
		}
		assertEquals("[dstrue]", TestDB.query("SELECT DSNAME FROM DataSource").toString());
	}

	@Test
	public void personalityIsAddedFoundAndRemoved() throws Exception
	{
		MetaDataAccess.loadDataDictionary(TestDB.writeDD("dd/pers.xml", "PersMod", "<table name=\"PA\"><column name=\"ID\" data-type=\"BIGINT\"/><primary-key columns=\"ID\"/></table>"
				+ "<table name=\"PB\"><column name=\"ID\" data-type=\"BIGINT\"/><primary-key columns=\"ID\"/>"
				+ "<foreign-key name=\"PB_FK\" reference-table=\"PA\" local-columns=\"ID\" reference-columns=\"ID\" constraint=\"ON-DELETE-CASCADE\"/></table>").toURI().toURL(), true);
		URL url = TestDB.write("dd/personality-configuration.xml", "<personality-configuration><personality name=\"P\" dominant-table=\"PA\">"
				+ "<constituent-table name=\"PB\" fk-name=\"PB_FK\"/></personality></personality-configuration>").toURI().toURL();
		DataAccess.add(PersonalityConfigurationUtil.initializePersonalityConfiguration("PersMod", url));

		// With no URL, the call reads back the configuration already stored for PersMod: one
		// personality, one dominant table and one constituent.
		DataObject found = PersonalityConfigurationUtil.initializePersonalityConfiguration("PersMod", null);
		assertEquals("P 1 1", found.getRow("Personality").get("PERSONALITYNAME") + " " + found.size("DominantTableConfig") + " " + found.size("ConstituentTable"));
		// The constituent row refers to its foreign key by constraint id, which must equal the id
		// SBCache holds for PB_FK.
		assertEquals(SBCache.getConstraintID("PB_FK"), found.getRow("ConstituentTable").get("FKCONSTRAINT_ID"));
		assertTrue(PersonalityConfigurationUtil.isPartOfPersonality("PA") && PersonalityConfigurationUtil.isPartOfPersonality("PB"));
		assertFalse(PersonalityConfigurationUtil.isPartOfPersonality("Module"));

		// Removal clears the personality and constituent rows, and PA then belongs to no
		// personality.
		PersonalityConfigurationUtil.removePersonalityConfiguration("PersMod");
		assertEquals("[0, 0]", TestDB.query("SELECT COUNT(*) FROM Personality UNION ALL SELECT COUNT(*) FROM ConstituentTable").toString());
		assertFalse(PersonalityConfigurationUtil.isPartOfPersonality("PA"));
	}

	@Test
	public void schemaBrowserRebuildsTheTablesWhole() throws Exception
	{
		MetaDataAccess.loadDataDictionary(TestDB.writeDD("dd/sb.xml", "SBMod", "<table name=\"SBA\"><column name=\"ID\" data-type=\"BIGINT\" generator=\"SBA.ID\"/>"
				+ "<column name=\"CODE\" max-size=\"20\" nullable=\"false\" unique=\"true\" default-value=\"none\" description=\"a code\" display-name=\"Code\"/>"
				+ "<column name=\"N\" data-type=\"INTEGER\"/><primary-key name=\"SBA_PK\" columns=\"ID\"/></table>"
				+ "<table name=\"SBB\"><column name=\"ID\" data-type=\"BIGINT\"/><column name=\"AID\" data-type=\"BIGINT\"/><column name=\"FLAG\" data-type=\"BOOLEAN\"/>"
				+ "<primary-key columns=\"ID,FLAG\"/><foreign-key name=\"SBB_FK\" reference-table=\"SBA\" local-columns=\"AID\" reference-columns=\"ID\" constraint=\"ON-DELETE-SET-NULL\" bidirectional=\"true\"/>"
				+ "<unique-key name=\"SBB_UK\" columns=\"AID,FLAG\"/><index name=\"SBB_IDX\" columns=\"FLAG\"/></table>").toURI().toURL(), true);
		// Both definitions are captured as text, then removed from memory. init plus
		// loadAllModuleDD must rebuild them from the meta tables with every attribute equal,
		// including generator, default, delete rule, bidirectional flag, unique key and index.
		String created = describe("SBA") + describe("SBB");
		MetaDataUtil.removeDataDictionaryConfiguration("SBMod");

		SchemaBrowserUtil.init();
		SchemaBrowserUtil.loadAllModuleDD();
		assertEquals(created, describe("SBA") + describe("SBB"));
		assertEquals("SBMod", MetaDataUtil.getModuleNameOfTable("SBB"));

		// Dropping SBB removes its in-memory definition and its rows in TableDetails and
		// ColumnDetails.
		DataAccess.dropTable("SBB");
		assertNull(MetaDataUtil.getTableDefinitionByName("SBB"));
		assertEquals("[0, 0]", TestDB.query("SELECT COUNT(*) FROM TableDetails WHERE TABLE_NAME = 'SBB' UNION ALL SELECT COUNT(*) FROM ColumnDetails WHERE TABLE_ID = 16").toString());
	}

	/** Everything the definition of a table holds, as text. */
	static String describe(String tableName)
	{
		TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
		// Each part is separated by "; ", and the text ends with a newline so that several tables
		// can be concatenated and compared in one string.
		StringBuilder sb = new StringBuilder(tableName + " PK " + td.getPrimaryKey().getName() + td.getPrimaryKey().getColumnList());
		for (Object col : td.getColumnList())
		{
			ColumnDefinition cd = (ColumnDefinition) col;
			// Each column is followed by its nullable and unique flags, default, description,
			// display name and generator name, or null when it has no value generation.
			sb.append("; ").append(cd).append(' ').append(cd.isNullable()).append(' ').append(cd.isUnique()).append(' ').append(cd.getDefaultValue()).append(' ')
					.append(cd.getDescription()).append(' ').append(cd.getDisplayName()).append(' ').append(cd.getUniqueValueGeneration() == null ? null : cd.getUniqueValueGeneration().getGeneratorName());
		}
		for (Object fk : td.getForeignKeyList())
		{
			// Foreign keys carry their constraint value and bidirectional flag, and unique keys
			// and indexes follow with their names and columns.
			sb.append("; ").append(fk).append(' ').append(((ForeignKeyDefinition) fk).getConstraints()).append(' ').append(((ForeignKeyDefinition) fk).isBidirectional());
		}
		for (Object uk : td.getUniqueKeys())
		{
			sb.append("; UK ").append(((com.adventnet.db.persistence.metadata.UniqueKeyDefinition) uk).getName()).append(((com.adventnet.db.persistence.metadata.UniqueKeyDefinition) uk).getColumns());
		}
		for (Object idx : td.getIndexes())
		{
			sb.append("; IDX ").append(((com.adventnet.db.persistence.metadata.IndexDefinition) idx).getName()).append(((com.adventnet.db.persistence.metadata.IndexDefinition) idx).getColumns());
		}
		return sb.append('\n').toString();
	}
}
