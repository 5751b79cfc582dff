/*
 * Puts the fresh test database into an older shape, with no TABLE_ORDER in TableDetails and
 * MAX_SIZE 0 for CRNAME. It then runs initializeForInstall with do-meta-dd-changes set and checks
 * that System.out goes to a per-patch log file and that both meta changes are made. Last it runs
 * initializeForRevert and checks the system properties it sets.
 */
package com.adventnet.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.adventnet.db.api.RelationalAPI;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Test;

public class InitializeForInstallTest
{
	@Test
	public void installAndRevertArePreparedAndTheMetaTablesUpgraded() throws Exception
	{
		TestDB.fresh();
		// The column and its ColumnDetails row are removed together, so the upgrade has to add it
		// back in both places.
		RelationalAPI.getInstance().execute("ALTER TABLE TableDetails DROP COLUMN TABLE_ORDER");
		RelationalAPI.getInstance().execute("DELETE FROM ColumnDetails WHERE COLUMN_NAME = 'TABLE_ORDER'");
		RelationalAPI.getInstance().execute("UPDATE ColumnDetails SET MAX_SIZE = 0 WHERE COLUMN_NAME = 'CRNAME'");
		Properties props = new Properties();
		props.setProperty("patchversion", "7");
		props.setProperty("context", "init");
		props.setProperty("do-meta-dd-changes", "true");

		assertTrue(UpdateManagerUtil.initializeForInstall(props));
		// While installing, System.out is expected to be a DummyLogger, so prints go to the log
		// file.
		assertTrue(System.out instanceof UpdateManagerUtil.DummyLogger);
		System.out.println("written into the log");
		UpdateManagerUtil.revertToConsoleLog();
		assertSame(AddEAR.out, System.out);
		// The log file name starts with the patchversion 7 set above.
		assertTrue(Files.readString(new File("logs/7-updatemanagerlog0.txt").toPath()).contains("written into the log"));
		// Expects all 14 TableDetails rows to get TABLE_ORDER equal to TABLE_ID times 10, and the
		// column to be recorded as BIGINT.
		assertEquals("[14 BIGINT]", TestDB.query("SELECT CONCAT(COUNT(*), ' ', (SELECT DATA_TYPE FROM ColumnDetails WHERE COLUMN_NAME = 'TABLE_ORDER')) FROM TableDetails WHERE TABLE_ORDER = TABLE_ID * 10").toString());
		assertEquals("[50]", TestDB.query("SELECT MAX_SIZE FROM ColumnDetails WHERE COLUMN_NAME = 'CRNAME'").toString());

		// Cleared so initializeForRevert starts as if no migration configurations were loaded yet.
		UpdateManagerUtil.isConfigurationsLoaded = false;
		assertTrue(UpdateManagerUtil.initializeForRevert(props));
		UpdateManagerUtil.revertToConsoleLog();
		// Revert is expected to set UpdateOperation to 2 and backUpDir to
		// Patch/<patchversion>/<context>.
		assertEquals("2 Patch/7/init", System.getProperty("UpdateOperation") + " " + System.getProperty("backUpDir"));
	}
}
