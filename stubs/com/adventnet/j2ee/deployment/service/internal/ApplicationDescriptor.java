package com.adventnet.j2ee.deployment.service.internal;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.net.URL;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Stand-in for the host's reading of an applicationinfo.xml into Application, Module and ModuleInstance rows. */
public class ApplicationDescriptor
{
	private DataObject appVo = new WritableDataObject();
	private DataObject modulesAndInstances = new WritableDataObject();

	public ApplicationDescriptor(URL appURL, URL extractedURL, Element applicationInfo)
	{
		String applicationName = applicationInfo.getAttribute("name");
		Row application = new Row("Application");
		application.set("APPLICATIONNAME", applicationName);
		application.set("DEPENDENCYWEIGHT", Integer.valueOf(applicationInfo.getAttribute("dependency-weight")));
		appVo.addRow(application);
		NodeList modules = applicationInfo.getElementsByTagName("module");
		for (int i = 0; i < modules.getLength(); i++)
		{
			Element el = (Element) modules.item(i);
			Row module = new Row("Module");
			module.set("MODULENAME", el.getAttribute("name"));
			module.set("APPLICATIONNAME", applicationName);
			module.set("EARNAME", el.getAttribute("ear"));
			modulesAndInstances.addRow(module);
		}
		for (int i = 0; i < modules.getLength(); i++)
		{
			Element el = (Element) modules.item(i);
			Row instance = new Row("ModuleInstance");
			instance.set("MODULENAME", el.getAttribute("name"));
			instance.set("TIERTYPE", System.getProperty("tier-type"));
			instance.set("EXTRACTEDDIR", StartupParams.extractDir + el.getAttribute("ear") + "/");
			modulesAndInstances.addRow(instance);
		}
	}

	public DataObject getAppVo()
	{
		return appVo;
	}

	public DataObject getModulesAndInstances()
	{
		return modulesAndInstances;
	}
}
