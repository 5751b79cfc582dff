/*
 * Checks that updators named in a migration mapping apply their dictionary files with their own
 * listeners. Modules Upd and Skip are each loaded with one table, and their new files add an EXTRA
 * column. The upd configuration uses the default listener, while skip names SkipAlterations, whose
 * veto leaves SkipT unchanged. The test then checks the lookups by file name and module name that
 * the update leaves behind.
 */
package com.adventnet.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.adventnet.db.persistence.metadata.MetaDataAccess;
import com.adventnet.ds.query.AlterTableQuery;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class DDUpdatorTest
{
	/** A configured listener that lets no alteration through. */
	public static class SkipAlterations extends PrePostDDChange
	{
		/**
		 * Returning false for every AlterTableQuery is what keeps EXTRA off SkipT in the test
		 * below.
		 */
		public boolean preInvokeForAlterTable(AlterTableQuery atq)
		{
			return false;
		}
	}

	@Test
	public void updatorsOfTheMappingsApplyTheirFilesWithTheirListeners() throws Exception
	{
		TestDB.fresh();
		System.setProperty("UpdateOperation", "1");
		for (String name : new String[]{"Upd", "Skip"})
		{
			String table = "<table name=\"" + name + "T\"><column name=\"ID\" data-type=\"BIGINT\"/>";
			MetaDataAccess.loadDataDictionary(TestDB.writeDD("dd/" + name + "-old.xml", name, table + "<primary-key columns=\"ID\"/></table>").toURI().toURL(), true);
			TestDB.writeDD("dd/" + name + "-new.xml", name, table + "<column name=\"EXTRA\"/><primary-key columns=\"ID\"/></table>");
		}
		UpdateManagerUtil.loadMigrationMappings(new ByteArrayInputStream(("<migration-config>"
				+ "<configuration name=\"upd\" type=\"dd\" class=\"com.adventnet.persistence.DDUpdator\"><file path=\"dd/Upd-new.xml\"/></configuration>"
				+ "<configuration name=\"skip\" type=\"dd\" class=\"com.adventnet.persistence.DDUpdator\" listener=\"" + SkipAlterations.class.getName() + "\">"
				+ "<file path=\"dd/Skip-new.xml\"/></configuration></migration-config>").getBytes()));

		DDUpdator updator = (DDUpdator) UpdateManagerUtil.getUpdator("upd");
		updator.update();
		((DDUpdator) UpdateManagerUtil.getUpdator("skip")).update();

		assertEquals("[SkipT.ID, UpdT.ID, UpdT.EXTRA]", TestDB.query("SELECT CONCAT(TABLE_NAME, '.', COLUMN_NAME) FROM information_schema.COLUMNS "
				+ "WHERE TABLE_SCHEMA = 'backend_test' AND TABLE_NAME IN ('UpdT', 'SkipT') ORDER BY TABLE_NAME, ORDINAL_POSITION").toString());
		// The updator fetched by configuration name is the same instance registered as the handler
		// for its file. The recorded changes for Upd hold exactly the EXTRA column addition.
		assertSame(updator, DataModelUpdateUtil.getHandlerForDD("dd/Upd-new.xml"));
		assertEquals("Upd", DataModelUpdateUtil.getDDNameForDDFileName("dd/Upd-new.xml"));
		assertEquals("[AlterTableQuery[1, UpdT, EXTRA]]", DataModelUpdateUtil.getChangesForDDName("Upd")[DataModelUpdateUtil.ADD_COLUMN].toString());
	}
}
