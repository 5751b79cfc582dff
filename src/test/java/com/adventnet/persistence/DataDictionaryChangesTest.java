/*
 * Checks how DataModelUpdateUtil compares two parsed dictionaries of the Shop module: the flat
 * list of changes and its order, the details each AlterTableQuery carries, and the per-type change
 * and revert lists. It also checks that a dictionary breaking the DTD is refused at parse time.
 * Finally it checks that the metadata of the Persistence meta tables answers lookups by module,
 * table and referring foreign key.
 */
package com.adventnet.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;

import java.util.List;

import org.junit.Test;

public class DataDictionaryChangesTest
{
	/**
	 * The two dictionaries differ in each kind of change the tests expect. ShopA widens NAME, adds
	 * NEWCOL, drops OLDCOL, grows its unique key and gains an index. ShopB gains a cascading key
	 * to ShopA, ShopD is dropped and ShopC is created.
	 */
	static final String OLD_SHOP = "<table name=\"ShopB\"><column name=\"ID\" data-type=\"BIGINT\"/><column name=\"AID\" data-type=\"BIGINT\"/><primary-key columns=\"ID\"/></table>"
			+ "<table name=\"ShopA\"><column name=\"ID\" data-type=\"BIGINT\"/><column name=\"NAME\"/><column name=\"OLDCOL\"/><primary-key columns=\"ID\"/>"
			+ "<unique-key name=\"ShopA_UK\" columns=\"NAME\"/></table>"
			+ "<table name=\"ShopD\"><column name=\"ID\" data-type=\"BIGINT\"/><primary-key columns=\"ID\"/></table>";
	static final String NEW_SHOP = "<table name=\"ShopB\"><column name=\"ID\" data-type=\"BIGINT\"/><column name=\"AID\" data-type=\"BIGINT\"/><primary-key columns=\"ID\"/>"
			+ "<foreign-key name=\"ShopB_FK\" reference-table=\"ShopA\" local-columns=\"AID\" reference-columns=\"ID\" constraint=\"ON-DELETE-CASCADE\"/></table>"
			+ "<table name=\"ShopA\"><column name=\"ID\" data-type=\"BIGINT\"/><column name=\"NAME\" max-size=\"100\"/><column name=\"NEWCOL\" default-value=\"x\"/>"
			+ "<primary-key columns=\"ID\"/><unique-key name=\"ShopA_UK\" columns=\"NAME,NEWCOL\"/><index name=\"ShopA_IDX\" columns=\"NAME\"/></table>"
			+ "<table name=\"ShopC\"><column name=\"ID\" data-type=\"BIGINT\"/><primary-key columns=\"ID\"/></table>";

	static DataDictionary parse(String path, String tables) throws Exception
	{
		// Both dictionaries are written under module name Shop, so they compare as two versions of
		// one module.
		return DataModelUpdateUtil.getDataDictionary(TestDB.writeDD(path, "Shop", tables).toURI().toURL());
	}

	@Test
	public void changesBetweenTwoDictionariesInTheirOrder() throws Exception
	{
		DataDictionary oldDD = parse("dd/old.xml", OLD_SHOP);
		// Only the old dictionary is registered in the metadata; the new one is just parsed.
		MetaDataUtil.addDataDictionaryConfiguration(oldDD);
		List changes = DataModelUpdateUtil.generateChangesForDD(parse("dd/new.xml", NEW_SHOP), oldDD);

		// In the expected order the old unique key goes first, then columns are added and
		// modified, then the index and wider unique key are added. ShopC is created before ShopB's
		// foreign key, ShopD is dropped, and OLDCOL is removed last.
		assertEquals("[AlterTableQuery[5, ShopA, ShopA_UK], AlterTableQuery[1, ShopA, NEWCOL], AlterTableQuery[2, ShopA, NAME], AlterTableQuery[10, ShopA, ShopA_IDX], "
				+ "AlterTableQuery[4, ShopA, ShopA_UK], ShopC, AlterTableQuery[6, ShopB, ShopB_FK], ShopD, AlterTableQuery[3, ShopA, OLDCOL]]", changes.toString());
		// Created tables appear as TableDefinition objects and dropped tables as plain names.
		assertTrue(changes.get(5) instanceof TableDefinition && changes.get(7) instanceof String);
		assertEquals(100, ((AlterTableQuery) changes.get(2)).getMaxLength());
		assertEquals("x", ((AlterTableQuery) changes.get(1)).getDefaultValue());
		assertEquals("[NAME, NEWCOL]", ((AlterTableQuery) changes.get(4)).getUniqueCols().toString());
		AlterTableQuery addFK = (AlterTableQuery) changes.get(6);
		assertEquals("ShopA [AID] [ID] 1", addFK.getFKMasterTableName() + " " + addFK.getFKLocalColumns() + " " + addFK.getFKReferenceColumns() + " " + addFK.getFKConstraint());

		List changeLists[] = new List[DataModelUpdateUtil.TOTAL_DD_CHANGE_TYPES];
		List revertLists[] = new List[DataModelUpdateUtil.TOTAL_DD_CHANGE_TYPES];
		// The array form returns true here and also fills revert lists that undo each change.
		// ShopC is dropped, ShopD recreated, OLDCOL added back and the foreign key deleted. NAME
		// returns to 50, the size it had without max-size.
		assertTrue(DataModelUpdateUtil.generateChangesForDD(parse("dd/new.xml", NEW_SHOP), parse("dd/old.xml", OLD_SHOP), changeLists, revertLists));
		assertEquals("[ShopC]", revertLists[DataModelUpdateUtil.DROP_TABLE].toString());
		assertEquals("[ShopD]", revertLists[DataModelUpdateUtil.CREATE_TABLE].toString());
		assertEquals("[AlterTableQuery[1, ShopA, OLDCOL]]", revertLists[DataModelUpdateUtil.ADD_COLUMN].toString());
		assertEquals("[AlterTableQuery[7, ShopB, ShopB_FK]]", revertLists[DataModelUpdateUtil.DELETE_FK].toString());
		assertEquals(50, ((AlterTableQuery) revertLists[DataModelUpdateUtil.MODIFY_COLUMN].get(0)).getMaxLength());
	}

	@Test
	public void dictionaryThatBreaksTheDTDIsRefused() throws Exception
	{
		try
		{
			// Unlike every other dictionary here, primary-key comes before column, and parsing is
			// expected to throw SAXParseException.
			parse("dd/invalid.xml", "<table name=\"T\"><primary-key columns=\"ID\"/><column name=\"ID\"/></table>");
			fail("an invalid data dictionary was accepted");
		}
		catch (org.xml.sax.SAXParseException e)
		{
			assertTrue(e.getMessage(), e.getMessage().contains("table"));
		}
	}

	@Test
	public void metaDataAnswersForTheMetaTables() throws Exception
	{
		// The meta dictionary is loaded from the classpath, and the test expects 14 table
		// definitions in it.
		MetaDataUtil.loadDataDictionary(getClass().getClassLoader().getResource("com/adventnet/db/persistence/metadata/conf/meta-dd.xml"), false);
		assertEquals(14, MetaDataUtil.getDataDictionary("Persistence").getTableDefinitions().size());
		assertEquals("Persistence", MetaDataUtil.getModuleNameOfTable("ModuleInstance"));
		// Three foreign keys refer to Module. getAllRelatedTableDefinitions lists Module first,
		// then the tables that hold them.
		assertEquals("[ModuleInstance_FK, ModuleTier_FK, ModuleOwnedCR_FK2]", names(MetaDataUtil.getReferringForeignKeyDefinitions("Module")));
		assertEquals("[Module, ModuleInstance, ModuleTier, ModuleOwnedCR]", MetaDataUtil.getAllRelatedTableDefinitions("Module").toString());
		try
		{
			// An unknown table is expected to throw MetaDataException, so the empty catch is the
			// passing path.
			MetaDataUtil.getModuleNameOfTable("NoSuchTable");
			fail("an unknown table has a module");
		}
		catch (MetaDataException e)
		{
		}
	}

	/**
	 * Joins the foreign key names into the same bracketed, comma-separated form that List.toString
	 * gives.
	 */
	private static String names(List fks)
	{
		StringBuilder sb = new StringBuilder();
		for (Object fk : fks)
		{
			sb.append(sb.length() == 0 ? "" : ", ").append(((com.adventnet.db.persistence.metadata.ForeignKeyDefinition) fk).getName());
		}
		return "[" + sb + "]";
	}
}
