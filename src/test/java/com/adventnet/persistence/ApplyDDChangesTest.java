/*
 * Drives DataModelUpdateUtil against a fresh database. upgrade loads an old data dictionary, seeds
 * rows, computes the change and revert lists toward a new dictionary and applies them. schema then
 * reads the resulting columns, indexes and foreign keys back from information_schema. Tests
 * compare that text, the TableDetails order and the in-memory table definitions, including after
 * the schema browser reloads them from the meta tables. Other tests check that changes the stored
 * data forbids are refused with a message, and cover the helpers that remove child foreign keys
 * and forget newly created tables.
 */
package com.adventnet.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.MetaDataAccess;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQueryImpl;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class ApplyDDChangesTest
{
	@Before
	public void freshDB() throws Exception
	{
		TestDB.fresh();
		// The property is never cleared, so it stays set for later tests in the same JVM as well.
		System.setProperty("UpdateOperation", "1");
	}

	/** Loads the old dictionary with its tables, then generates and applies the changes to the new one. */
	static void upgrade(String name, String oldTables, String newTables, String... rows) throws Exception
	{
		// Loading the old dictionary creates its tables, which is what lets the seed rows below be
		// inserted before the upgrade.
		MetaDataAccess.loadDataDictionary(TestDB.writeDD("dd/" + name + "-old.xml", name, oldTables).toURI().toURL(), true);
		for (String row : rows)
		{
			RelationalAPI.getInstance().execute(row);
		}
		// Both arrays hold one list per change type, indexed by constants such as ADD_COLUMN and
		// DROP_TABLE. generateChangesForDD fills the forward changes and the ones that undo them.
		List changes[] = new List[DataModelUpdateUtil.TOTAL_DD_CHANGE_TYPES];
		List revertChanges[] = new List[DataModelUpdateUtil.TOTAL_DD_CHANGE_TYPES];
		DataModelUpdateUtil.generateChangesForDD(DataModelUpdateUtil.getDataDictionary(TestDB.writeDD("dd/" + name + "-new.xml", name, newTables).toURI().toURL()), changes, revertChanges);
		// Both the forward and revert lists are handed over, with a plain PrePostDDChange as
		// listener.
		DataModelUpdateUtil.applyDDChanges(changes, revertChanges, new PrePostDDChange());
	}

	static String schema(String tablePattern) throws Exception
	{
		// tablePattern goes straight into a LIKE, so % and _ act as wildcards; 'Store%' matches
		// every Store table.
		String where = " WHERE TABLE_SCHEMA = 'backend_test' AND TABLE_NAME LIKE '" + tablePattern + "'";
		// Three list results are joined by newlines. The first lists columns as TABLE.COLUMN,
		// type, nullable and default, with '-' for no default. The second lists each index with
		// its columns in index order. The third lists each foreign key with its referenced table
		// and delete rule.
		return TestDB.query("SELECT CONCAT(TABLE_NAME, '.', COLUMN_NAME, ' ', COLUMN_TYPE, ' ', IS_NULLABLE, ' ', IFNULL(COLUMN_DEFAULT, '-')) FROM information_schema.COLUMNS" + where + " ORDER BY TABLE_NAME, ORDINAL_POSITION")
				+ "\n" + TestDB.query("SELECT CONCAT(TABLE_NAME, ' ', INDEX_NAME, ' ', GROUP_CONCAT(COLUMN_NAME ORDER BY SEQ_IN_INDEX)) FROM information_schema.STATISTICS" + where + " GROUP BY TABLE_NAME, INDEX_NAME ORDER BY 1")
				+ "\n" + TestDB.query("SELECT CONCAT(CONSTRAINT_NAME, ' ', REFERENCED_TABLE_NAME, ' ', DELETE_RULE) FROM information_schema.REFERENTIAL_CONSTRAINTS WHERE CONSTRAINT_SCHEMA = 'backend_test' AND TABLE_NAME LIKE '" + tablePattern + "'");
	}

	@Test
	public void changesAreAppliedToTheDatabaseAndTheSchemaBrowser() throws Exception
	{
		// Old to new: StoreB drops OLDCOL and gains a cascading key to StoreA; StoreA widens NAME,
		// adds a non-null NEWCOL with a default, and swaps its unique key and index. StoreD is
		// replaced by StoreC, and StoreE's primary key grows to ID,K. The seed rows satisfy the
		// new foreign key.
		upgrade("Store", "<table name=\"StoreB\"><column name=\"ID\" data-type=\"BIGINT\"/><column name=\"AID\" data-type=\"BIGINT\"/><column name=\"OLDCOL\"/><primary-key columns=\"ID\"/></table>"
				+ "<table name=\"StoreA\"><column name=\"ID\" data-type=\"BIGINT\"/><column name=\"NAME\"/><primary-key columns=\"ID\"/><unique-key name=\"StoreA_UK\" columns=\"NAME\"/>"
				+ "<index name=\"StoreA_OLDIDX\" columns=\"NAME\"/></table>"
				+ "<table name=\"StoreD\"><column name=\"ID\" data-type=\"BIGINT\"/><primary-key columns=\"ID\"/></table>"
				+ "<table name=\"StoreE\"><column name=\"ID\" data-type=\"BIGINT\"/><column name=\"K\" nullable=\"false\"/><primary-key columns=\"ID\"/></table>",
				"<table name=\"StoreB\"><column name=\"ID\" data-type=\"BIGINT\"/><column name=\"AID\" data-type=\"BIGINT\"/><primary-key columns=\"ID\"/>"
				+ "<foreign-key name=\"StoreB_FK\" reference-table=\"StoreA\" local-columns=\"AID\" reference-columns=\"ID\" constraint=\"ON-DELETE-CASCADE\"/></table>"
				+ "<table name=\"StoreA\"><column name=\"ID\" data-type=\"BIGINT\"/><column name=\"NAME\" max-size=\"100\"/><column name=\"NEWCOL\" nullable=\"false\" default-value=\"d\"/>"
				+ "<primary-key columns=\"ID\"/><unique-key name=\"StoreA_UK\" columns=\"NAME,NEWCOL\"/><index name=\"StoreA_IDX\" columns=\"NEWCOL\"/></table>"
				+ "<table name=\"StoreC\"><column name=\"ID\" data-type=\"BIGINT\"/><primary-key columns=\"ID\"/></table>"
				+ "<table name=\"StoreE\"><column name=\"ID\" data-type=\"BIGINT\"/><column name=\"K\" nullable=\"false\"/><primary-key columns=\"ID,K\"/></table>",
				"INSERT INTO StoreA VALUES (1, 'x')", "INSERT INTO StoreB VALUES (1, 1, 'o')");

		// Columns without max-size come out as varchar(50), as NEWCOL and StoreE.K show. NEWCOL is
		// non-nullable even though StoreA already holds a row, because it carries the default 'd'.
		assertEquals("[StoreA.ID bigint(20) NO -, StoreA.NAME varchar(100) YES NULL, StoreA.NEWCOL varchar(50) NO 'd', StoreB.ID bigint(20) NO -, StoreB.AID bigint(20) YES NULL, "
				+ "StoreC.ID bigint(20) NO -, StoreE.ID bigint(20) NO -, StoreE.K varchar(50) NO -]\n"
				+ "[StoreA PRIMARY ID, StoreA StoreA_IDX NEWCOL, StoreA StoreA_UK NAME,NEWCOL, StoreB PRIMARY ID, StoreB StoreB_FK AID, StoreC PRIMARY ID, StoreE PRIMARY ID,K]\n"
				+ "[StoreB_FK StoreA CASCADE]", schema("Store%"));
		// StoreA comes before StoreB here, though the old dictionary listed StoreB first. The new
		// StoreC follows StoreE, and StoreD has no row.
		assertEquals("[StoreA, StoreB, StoreE, StoreC]", TestDB.query("SELECT TABLE_NAME FROM TableDetails WHERE MODULENAME = 'Store' ORDER BY TABLE_ORDER").toString());

		// The in-memory definitions are snapshotted after the upgrade. The next lines drop them
		// and rebuild them from the meta tables, and the rebuild must match this text exactly, so
		// every change must also have been written to those tables.
		String altered = DataAccessTest.describe("StoreA") + DataAccessTest.describe("StoreB") + DataAccessTest.describe("StoreC") + DataAccessTest.describe("StoreE");
		assertTrue(altered, altered.contains("StoreA.NAME CHAR(100)") && altered.contains("StoreB_FK StoreB[AID] -> StoreA[ID]") && altered.contains("StoreE PK StoreE_PK[ID, K]"));
		MetaDataUtil.removeDataDictionaryConfiguration("Store");
		SchemaBrowserUtil.init();
		SchemaBrowserUtil.loadAllModuleDD();
		assertEquals(altered, DataAccessTest.describe("StoreA") + DataAccessTest.describe("StoreB") + DataAccessTest.describe("StoreC") + DataAccessTest.describe("StoreE"));
	}

	@Test
	public void changesThatTheDataForbidsAreRefused() throws Exception
	{
		// Each case is {module name, old columns, new columns, expected message prefix}, and its
		// table is the module name plus T.
		String[][] cases = {
				{"V1", "<column name=\"ID\" data-type=\"BIGINT\"/>", "<column name=\"ID\" data-type=\"BIGINT\"/><column name=\"REQ\" nullable=\"false\"/>",
						"The default value should be set for adding a non-nullable column"},
				{"V2", "<column name=\"ID\" data-type=\"BIGINT\"/><column name=\"S\"/>", "<column name=\"ID\" data-type=\"BIGINT\"/><column name=\"S\" max-size=\"10\"/>",
						"Maximum size of a column cannot be reduced"}};
		for (String[] c : cases)
		{
			String table = c[0] + "T";
			try
			{
				upgrade(c[0], "<table name=\"" + table + "\">" + c[1] + "<primary-key columns=\"ID\"/></table>", "<table name=\"" + table + "\">" + c[2] + "<primary-key columns=\"ID\"/></table>",
						"INSERT INTO " + table + " (ID) VALUES (1), (2)");
				// fail throws AssertionError, which is an Error, so the Exception handler below
				// does not swallow it and the test still fails.
				fail(c[3]);
			}
			catch (Exception e)
			{
				assertTrue(e.getMessage(), e.getMessage().startsWith(c[3]));
			}
		}
		// Neither refused change reached the database: V1T has no REQ, and V2T.S is still
		// varchar(50). 'V_T' uses the single-character wildcard.
		assertEquals("[V1T.ID bigint(20) NO -, V2T.ID bigint(20) NO -, V2T.S varchar(50) YES NULL]", TestDB.query("SELECT CONCAT(TABLE_NAME, '.', COLUMN_NAME, ' ', COLUMN_TYPE, ' ', IS_NULLABLE, ' ', IFNULL(COLUMN_DEFAULT, '-')) FROM information_schema.COLUMNS WHERE TABLE_SCHEMA = 'backend_test' AND TABLE_NAME LIKE 'V_T' ORDER BY 1").toString());

		String master = "<table name=\"V3A\"><column name=\"ID\" data-type=\"BIGINT\"/><primary-key columns=\"ID\"/></table>";
		String slave = "<table name=\"V3B\"><column name=\"ID\" data-type=\"BIGINT\"/><primary-key columns=\"ID\"/><foreign-key name=\"V3B_FK\" reference-table=\"V3A\" local-columns=\"ID\" reference-columns=\"ID\"/></table>";
		try
		{
			// The new dictionary drops V3A while V3B still references it through V3B_FK, so a
			// DataAccessException naming the dependant must follow.
			upgrade("V3", master + slave, slave);
			fail("a table with dependants was dropped");
		}
		catch (DataAccessException e)
		{
			assertTrue(e.getMessage(), e.getMessage().contains("cannot be dropped because it has these [V3B] tables dependent on it"));
		}
	}

	@Test
	public void childForeignKeysAreRemovedAndNewTablesForgotten() throws Exception
	{
		// This asks for the statements that drop every foreign key referencing Module. The
		// expected list has one per referring table, in the order ModuleInstance, ModuleTier,
		// ModuleOwnedCR.
		List childFKs = DataModelUpdateUtil.getAlterTableQueries_ToRemoveAllChildFKs(Arrays.asList(new AlterTableQueryImpl("Module", "MODULENAME", 2)), null);
		assertEquals("[AlterTableQuery[7, ModuleInstance, ModuleInstance_FK], AlterTableQuery[7, ModuleTier, ModuleTier_FK], AlterTableQuery[7, ModuleOwnedCR, ModuleOwnedCR_FK2]]",
				childFKs.toString());
		DataModelUpdateUtil.executeAlterTableQueriesForSpecifiedCount(childFKs, new PrePostDDChange(), true, 1);
		// Afterwards only ModuleOwnedCR_FK2 still references Module in the database. The other two
		// are gone from ConstraintDefinition and from ModuleTier's in-memory definition.
		assertEquals("[ModuleOwnedCR_FK2]", TestDB.query("SELECT CONSTRAINT_NAME FROM information_schema.REFERENTIAL_CONSTRAINTS WHERE CONSTRAINT_SCHEMA = 'backend_test' AND REFERENCED_TABLE_NAME = 'Module'").toString());
		assertEquals("[0]", TestDB.query("SELECT COUNT(*) FROM ConstraintDefinition WHERE CONSTRAINT_NAME IN ('ModuleInstance_FK', 'ModuleTier_FK')").toString());
		assertEquals(0, MetaDataUtil.getTableDefinitionByName("ModuleTier").getForeignKeyList().size());

		List changes[] = new List[DataModelUpdateUtil.TOTAL_DD_CHANGE_TYPES];
		// NewT is registered under NewMod as if just created. removeNewlyAddedTablesFromMetaData
		// reads the CREATE_TABLE list and drops that definition from the metadata, so the lookup
		// returns null.
		changes[DataModelUpdateUtil.CREATE_TABLE] = Arrays.asList(new TableDefinition("NewT"));
		MetaDataUtil.addTableDefinition("NewMod", (TableDefinition) changes[DataModelUpdateUtil.CREATE_TABLE].get(0));
		DataModelUpdateUtil.removeNewlyAddedTablesFromMetaData(changes);
		assertEquals(null, MetaDataUtil.getTableDefinitionByName("NewT"));
	}
}
