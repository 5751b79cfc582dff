/*
 * Runs UpdateManagerUtil's database helpers against a test database rebuilt before each test. It
 * covers filling a newly added generated column and keeping the patch status in the Application
 * row. It also covers refusing start-up while a patch is half done, and small lookups on values,
 * columns and tables.
 */
package com.adventnet.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.MetaDataAccess;

import java.sql.Connection;

import org.junit.Before;
import org.junit.Test;

public class UpdateManagerUtilDBTest
{
	/**
	 * Rebuilt before every test, so rows and tables added by one test do not reach the next.
	 */
	@Before
	public void freshDB() throws Exception
	{
		TestDB.fresh();
	}

	@Test
	public void newUniqueValueColumnIsFilled() throws Exception
	{
		// SEQ names a generator, which getUVGColumnName is expected to find.
		MetaDataAccess.loadDataDictionary(TestDB.writeDD("dd/uvg.xml", "UVGMod", "<table name=\"UVGItem\"><column name=\"NAME\"/>"
				+ "<column name=\"SEQ\" data-type=\"BIGINT\" generator=\"UVGItem.SEQ\"/><primary-key columns=\"NAME\"/></table>").toURI().toURL(), true);
		RelationalAPI.getInstance().execute("INSERT INTO UVGItem (NAME) VALUES ('a'), ('b'), ('c')");

		assertEquals("SEQ", UpdateManagerUtil.getUVGColumnName("UVGItem"));
		// The three rows, inserted without SEQ, are expected to get 1, 2 and 3.
		UpdateManagerUtil.generateValuesForNewUVGColumn("UVGItem", "SEQ");
		assertEquals("[1, 2, 3]", TestDB.query("SELECT SEQ FROM UVGItem ORDER BY SEQ").toString());
		// For Module, a shipped table, no such column and so null is expected.
		assertEquals(null, UpdateManagerUtil.getUVGColumnName("Module"));
	}

	@Test
	public void patchStatusIsKeptAndAHalfDonePatchIsRefused() throws Exception
	{
		// With the status at PPM_STARTED, initializeMickey is expected to throw until the status
		// is set to completed.
		UpdateManagerUtil.updatePPMStatusInApplicationsTable(UpdateManagerUtil.PPM_STARTED);
		assertEquals("[PPM_STARTED]", TestDB.query("SELECT STATUS FROM Application").toString());
		try
		{
			AddEAR.initializeMickey(".");
			fail("started after a half-done patch");
		}
		catch (RuntimeException e)
		{
			assertTrue(e.getMessage(), e.getMessage().startsWith("PPM Installation has not been successfully applied/reverted"));
		}
		// The status is set back through AddEAR, which is expected to write the same Application
		// row.
		AddEAR.updatePPMStatusInApplicationsTable(AddEAR.PPM_COMPLETED);
		assertEquals("[PPM_COMPLETED]", TestDB.query("SELECT STATUS FROM Application").toString());
		AddEAR.initializeMickey(".");
	}

	@Test
	public void databaseHelpersAnswer() throws Exception
	{
		// Index 1 is expected to give APPLICATIONNAME, the first column of the first row, so the
		// index counts from 1.
		assertEquals("ServerContainer", UpdateManagerUtil.getValueFromDB("SELECT APPLICATIONNAME, STATUS FROM Application", 1));
		// The fresh meta tables hold TABLE_ID values up to 14.
		assertEquals(14L, UpdateManagerUtil.getMaxValueInColumn("TableDetails", "TABLE_ID"));
		try (Connection con = RelationalAPI.getInstance().getConnection())
		{
			assertEquals("[MODULENAME, DISPLAYNAME, APPLICATIONNAME, EARNAME]", UpdateManagerUtil.getColumnNamesFromDB(con, "Module").toString());
		}
		// ModuleTier is expected to be absent from the fresh database, just like a name that
		// exists nowhere.
		assertTrue(UpdateManagerUtil.isDBHasTables("Module"));
		assertFalse(UpdateManagerUtil.isDBHasTables("ModuleTier"));
		assertFalse(UpdateManagerUtil.isDBHasTables("NoSuchTable"));
	}
}
