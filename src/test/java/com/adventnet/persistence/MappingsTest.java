/*
 * Checks the migration mappings. main loads the default set, which answers for dvh-xml-file and
 * transaction-time-out. After isConfigurationsLoaded is cleared, a hand-written migration-config
 * adds four configurations. The lookups for updator, listener, type, file list and per-file
 * attributes are checked against it, and a second load while the flag is set is expected to throw.
 */
package com.adventnet.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class MappingsTest
{
	/**
	 * An empty class, so an instanceof check shows that the class named in the listener attribute
	 * is the one handed back.
	 */
	public static class Listener implements PrePostDOXMLChange
	{
	}

	/**
	 * A new stream per call, since one read uses a stream up and the test loads the same text
	 * twice.
	 */
	static ByteArrayInputStream mappings()
	{
		// The second file of data has no action, preference or populator, to check what a missing
		// attribute gives.
		return new ByteArrayInputStream(("<migration-config><property name=\"p\" value=\"v\"/>"
				+ "<configuration name=\"schema\" type=\"dd\" class=\"com.adventnet.persistence.DDUpdator\" listener=\"com.adventnet.persistence.PrePostDDChange\"><file path=\"a/dd.xml\"/></configuration>"
				+ "<configuration name=\"sync\" type=\"sync-dd\" class=\"com.adventnet.persistence.DDUpdator\"/>"
				+ "<configuration name=\"data\" type=\"do-xml\" class=\"com.adventnet.persistence.XmlUpdator\" listener=\"" + Listener.class.getName() + "\">"
				+ "<file path=\"a/data.xml\" action=\"2\" preference=\"3\" module=\"M\" application=\"A\" populator=\"x.P\"/><file path=\"a/other.xml\"/></configuration>"
				+ "<configuration name=\"pers\" type=\"pers-xml\" class=\"com.adventnet.persistence.XmlUpdator\"/></migration-config>").getBytes());
	}

	@Test
	public void mappingsAreLoadedOnceAndAnswer() throws Exception
	{
		// main with no arguments is expected to load the default mappings, where dvh-xml-file has
		// type dvh-xml and no files.
		UpdateManagerUtil.main(new String[0]);
		assertEquals("600 dvh-xml []", UpdateManagerUtil.getPropertyFromMappings("transaction-time-out") + " " + UpdateManagerUtil.getConfigurationType("dvh-xml-file")
				+ " " + UpdateManagerUtil.getConfigurationList("dvh-xml-file"));

		// With the flag cleared, another load is allowed; the names then show the new
		// configurations added after dvh-xml-file in file order, not replacing it.
		UpdateManagerUtil.isConfigurationsLoaded = false;
		UpdateManagerUtil.loadMigrationMappings(mappings());
		assertEquals("[dvh-xml-file, schema, sync, data, pers]", UpdateManagerUtil.getConfigurationNames().toString());
		assertTrue(UpdateManagerUtil.getUpdator("schema") instanceof DDUpdator && UpdateManagerUtil.getUpdator("sync") instanceof DDUpdator);
		assertTrue(UpdateManagerUtil.getUpdator("data") instanceof XmlUpdator && UpdateManagerUtil.getUpdator("pers") instanceof XmlUpdator);
		// Only data names a listener; pers and sync name none and are expected to give null.
		assertTrue(UpdateManagerUtil.getDOXMLChangeListener("data") instanceof Listener);
		assertNull(UpdateManagerUtil.getDOXMLChangeListener("pers"));
		assertNull(UpdateManagerUtil.getDOXMLChangeListener("sync"));
		// The configuration element's attributes are expected back as properties.
		assertEquals("do-xml " + Listener.class.getName(), UpdateManagerUtil.getConfigurationProps("data").getProperty("type") + " " + UpdateManagerUtil.getConfigurationProps("data").getProperty("listener"));
		assertEquals("sync-dd [a/data.xml, a/other.xml]", UpdateManagerUtil.getConfigurationType("sync") + " " + UpdateManagerUtil.getConfigurationList("data"));
		// A file with no action or preference is expected to give 0 for both.
		assertEquals("2 3 0 0", UpdateManagerUtil.getAction("a/data.xml") + " " + UpdateManagerUtil.getPreference("a/data.xml") + " "
				+ UpdateManagerUtil.getAction("a/other.xml") + " " + UpdateManagerUtil.getPreference("a/other.xml"));
		// A top-level property element is read by getPropertyFromMappings too, so p gives v.
		assertEquals("x.P M A null v", UpdateManagerUtil.getPopulator("a/data.xml") + " " + UpdateManagerUtil.getModuleName("a/data.xml") + " "
				+ UpdateManagerUtil.getApplicationName("a/data.xml") + " " + UpdateManagerUtil.getPopulator("a/other.xml") + " " + UpdateManagerUtil.getPropertyFromMappings("p"));
		try
		{
			UpdateManagerUtil.loadMigrationMappings(mappings());
			fail("the mappings were loaded twice");
		}
		catch (RuntimeException e)
		{
			assertEquals("Migration Configurations already loaded.", e.getMessage());
		}
	}
}
