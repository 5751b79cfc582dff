/*
 * Checks that installing a patch whose Demo module has a replaced data dictionary rolls the whole
 * module back. Install returns 5, only Persistence stays in Module, no Demo tables are registered,
 * and the application status remains PPM_STARTED.
 */
package com.adventnet.persistence;

import static org.junit.Assert.assertEquals;

import java.util.Properties;

import org.junit.Test;

public class AddEARBrokenDDTest
{
	@Test
	public void brokenDataDictionaryRollsTheModuleBack() throws Exception
	{
		TestDB.fresh();
		Properties props = AddEARTest.copyExample();
		// This overwrites the example's Demo dictionary with a single-table one. The assertions
		// below rely on install rejecting it.
		TestDB.writeDD("eeartemp/applications/AdventNetServerContainer.eear/AdventNetDemo.ear/conf/data-dictionary.xml", "Demo",
				"<table name=\"DemoItem\"><column name=\"ITEMID\" data-type=\"LONG\"/><primary-key columns=\"ITEMID\"/></table>");

		assertEquals(5, new AddEAR().install(props));
		assertEquals("[Persistence]", TestDB.query("SELECT MODULENAME FROM Module").toString());
		assertEquals("[]", TestDB.query("SELECT TABLE_NAME FROM TableDetails WHERE MODULENAME = 'Demo'").toString());
		assertEquals("[PPM_STARTED]", TestDB.query("SELECT STATUS FROM Application").toString());
	}
}
