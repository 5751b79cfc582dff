package com.adventnet.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.db.persistence.metadata.MetaDataAccess;
import com.adventnet.persistence.xml.ConfigurationPopulator;
import com.adventnet.persistence.xml.DynamicValueHandler;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class PopulateTest
{
	/**
	 * Prefixes every value with "dvh:", so the checks show which columns went through a handler.
	 */
	public static class Tagging implements DynamicValueHandler
	{
		public Object getColumnValue(String tableName, String columnName, String xmlValue)
		{
			return "dvh:" + xmlValue;
		}
	}

	/**
	 * Keeps only the last DataObject handed to it, for the check after populate.
	 */
	public static class Collecting implements ConfigurationPopulator
	{
		static DataObject populated;

		public void populate(DataObject dobj)
		{
			populated = dobj;
		}
	}

	@Test
	public void handlersAreLoadedAndUsedWhenDataFilesArePopulated() throws Exception
	{
		TestDB.fresh();
		String conf = "applications/P.eear/P.ear/conf/";
		TestDB.write("eeartemp/" + conf + "dynamic-value-handlers.xml", "<dynamic-value-handlers><dynamic-value-handler table=\"DataSource\" column=\"DSNAME\" class=\""
				+ Tagging.class.getName() + "\"/></dynamic-value-handlers>");
		TestDB.write("eeartemp/" + conf + "crate-handlers.xml", "<dynamic-value-handlers><dynamic-value-handler table=\"Crate\" column=\"LABEL\" class=\""
				+ Tagging.class.getName() + "\"/></dynamic-value-handlers>");
		TestDB.write("eeartemp/" + conf + "ds.xml", "<Data><DataSource DSNAME=\"x\"/><Crate LABEL=\"a\"/><Crate LABEL=\"b\" QTY=\"7\" FRAGILE=\"false\"/></Data>");
		// Crate exists only in this dictionary, and only the third handlers file maps its LABEL,
		// so "dvh:a" proves that file was loaded past the missing one.
		MetaDataAccess.loadDataDictionary(TestDB.writeDD("dd/crate.xml", "Crates", "<table name=\"Crate\"><column name=\"LABEL\"/><column name=\"QTY\" data-type=\"INTEGER\" nullable=\"false\" default-value=\"3\"/>"
				+ "<column name=\"FRAGILE\" data-type=\"BOOLEAN\" default-value=\"true\"/><primary-key columns=\"LABEL\"/></table>").toURI().toURL(), true);
		// a listed handlers file that is missing is skipped, and the files before and after it are loaded
		UpdateManagerUtil.loadMigrationMappings(new ByteArrayInputStream(("<migration-config><configuration name=\"dvh-xml-file\" type=\"dvh-xml\"><file path=\""
				+ conf + "dynamic-value-handlers.xml\"/><file path=\"" + conf + "missing.xml\"/><file path=\"" + conf + "crate-handlers.xml\"/></configuration></migration-config>").getBytes()));

		UpdateManagerUtil.loadAllDVH();
		UpdateManagerUtil.populate("eeartemp/" + conf + "ds.xml", null);
		// Below, "a" gets the defaults QTY 3 and FRAGILE true, stored as 1, giving dvh:a31; "b"
		// keeps 7 and false, giving dvh:b70.
		assertEquals("[dvh:x]", TestDB.query("SELECT DSNAME FROM DataSource").toString());
		// the columns that the file leaves out get the defaults of the data dictionary
		assertEquals("[dvh:a31, dvh:b70]", TestDB.query("SELECT CONCAT(LABEL, QTY, FRAGILE) FROM Crate ORDER BY LABEL").toString());
		// The file is recorded in ConfFile under applications/extracted rather than under
		// eeartemp.
		String url = TestDB.query("SELECT URL FROM ConfFile").get(0);
		assertTrue(url, url.startsWith("file:") && url.endsWith("/applications/extracted/P.eear/P.ear/conf/ds.xml"));

		// When a populator class is named, the DataObject is handed to it; ConfFile still holds
		// one row afterwards, so the same file is not recorded twice.
		UpdateManagerUtil.populate("eeartemp/" + conf + "ds.xml", Collecting.class.getName());
		assertEquals("dvh:x", Collecting.populated.getRow("DataSource").get("DSNAME"));
		assertEquals("[1]", TestDB.query("SELECT COUNT(*) FROM ConfFile").toString());
	}
}
