/*
 * Registers dynamic value handlers from a URL. It also loads each data file of a deployed module's
 * conf directory into one batch of rows, together with rows that record the file and its owning
 * module.
 */
package com.adventnet.persistence.xml;

import com.adventnet.j2ee.deployment.service.DeploymentNotificationInfo;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Loads a module's dynamic value handlers and populates its conf data files. */
public class XmlDoListener
{
	private static Logger logger = Logger.getLogger(XmlDoListener.class.getName());
	private static final List NOT_DATA_FILES = Arrays.asList("data-dictionary.xml", "personality-configuration.xml", "dynamic-value-handlers.xml");

	public void populateDynamicValueGenerators(URL url) throws Exception
	{
		new DynamicValueHandlerRepositry().parse(url);
	}

	/** Adds the rows of each data file of the module's conf/, with its ConfigurationRecord, ModuleOwnedCR and ConfFile rows. */
	public void populateConfFiles(DeploymentNotificationInfo info) throws Exception
	{
		File[] files = new File(new File(info.getModuleURL().toURI()), "conf").listFiles();
		// listFiles gives null when conf is missing or is not a directory; the module then has
		// nothing to populate.
		if (files == null)
		{
			return;
		}
		// Sorted by path, so the files are read, and their rows added, in name order.
		Arrays.sort(files);
		DataObject dobj = new WritableDataObject();
		for (File file : files)
		{
			// Skips files that are not .xml and the three files named above.
			if (!file.getName().endsWith(".xml") || NOT_DATA_FILES.contains(file.getName()))
			{
				continue;
			}
			logger.log(Level.INFO, "Going to populate the conf file :: [{0}]", file);
			for (Iterator it = Xml2DoConverter.transform(file.getPath()).getRows(null); it.hasNext();)
			{
				dobj.addRow((Row) it.next());
			}
			Row record = new Row("ConfigurationRecord");
			record.set("CRNAME", file.getName());
			dobj.addRow(record);
			Row owned = new Row("ModuleOwnedCR");
			// The ModuleOwnedCR and ConfFile rows reuse the ConfigurationRecord's CRID object,
			// which ties them to it before the write.
			owned.set("CRID", record.get("CRID"));
			owned.set("OWNERMODULENAME", info.getModuleName());
			dobj.addRow(owned);
			Row confFile = new Row("ConfFile");
			confFile.set("URL", file.toURI().toURL().toExternalForm());
			confFile.set("CRID", record.get("CRID"));
			dobj.addRow(confFile);
		}
		// Every file goes in one add call at the end, so a failure while transforming any file
		// stops the whole module before anything is written.
		DataAccess.add(dobj);
	}
}
