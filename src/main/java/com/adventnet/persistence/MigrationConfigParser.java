/*
 * Parses the XML from the stream once, in the constructor, into the public properties and into
 * per-configuration and per-file maps. The getters hand out those same maps, so callers share them
 * and can change them. Configuration names keep document order, each configuration maps to the
 * list of its file paths, and each path keys its action, preference, module, application and
 * populator.
 */
package com.adventnet.persistence;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Reads conf/mappings.xml: its properties, and its configurations with their files. */
public class MigrationConfigParser
{
	public Properties properties = new Properties();
	private List configurationNames = new ArrayList();
	private HashMap confNameVsType = new HashMap();
	private HashMap confNameVsClass = new HashMap();
	private HashMap confNameVsListener = new HashMap();
	private HashMap confNameVsList = new HashMap();
	private HashMap fileVsAction = new HashMap();
	private HashMap fileVsPreference = new HashMap();
	private HashMap fileVsModuleName = new HashMap();
	private HashMap fileVsApplicationName = new HashMap();
	private HashMap fileVsPopulator = new HashMap();

	public MigrationConfigParser(InputStream in) throws Exception
	{
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
		// getElementsByTagName searches all descendants, so a property element nested anywhere,
		// even inside a configuration, is read; a repeated name keeps the last value.
		NodeList props = root.getElementsByTagName("property");
		for (int i = 0; i < props.getLength(); i++)
		{
			Element prop = (Element) props.item(i);
			properties.setProperty(prop.getAttribute("name"), prop.getAttribute("value"));
		}
		NodeList confs = root.getElementsByTagName("configuration");
		for (int i = 0; i < confs.getLength(); i++)
		{
			Element conf = (Element) confs.item(i);
			String name = conf.getAttribute("name");
			// A repeated configuration name is listed twice, while its map entries hold the values
			// of the later one.
			configurationNames.add(name);
			confNameVsType.put(name, conf.getAttribute("type"));
			confNameVsClass.put(name, attr(conf, "class"));
			confNameVsListener.put(name, attr(conf, "listener"));
			List files = new ArrayList();
			NodeList fileEls = conf.getElementsByTagName("file");
			for (int j = 0; j < fileEls.getLength(); j++)
			{
				Element file = (Element) fileEls.item(j);
				// The file maps are keyed by path alone, so the same path under two configurations
				// keeps the attributes of the later one.
				String path = file.getAttribute("path");
				files.add(path);
				// An absent or empty action becomes 0; any other non-numeric text makes
				// Integer.valueOf throw NumberFormatException and the constructor fail. Preference
				// works the same way.
				fileVsAction.put(path, Integer.valueOf(file.getAttribute("action").length() == 0 ? "0" : file.getAttribute("action")));
				fileVsPreference.put(path, Integer.valueOf(file.getAttribute("preference").length() == 0 ? "0" : file.getAttribute("preference")));
				fileVsModuleName.put(path, attr(file, "module"));
				fileVsApplicationName.put(path, attr(file, "application"));
				fileVsPopulator.put(path, attr(file, "populator"));
			}
			confNameVsList.put(name, files);
		}
	}

	/**
	 * Returns the attribute, or null when it is absent or empty, so optional attributes read as
	 * null in the maps.
	 */
	private static String attr(Element el, String name)
	{
		String value = el.getAttribute(name);
		return value.length() == 0 ? null : value;
	}

	public List getConfigurationNames()
	{
		return configurationNames;
	}

	public HashMap getConfNameVsType()
	{
		return confNameVsType;
	}

	public HashMap getConfNameVsClass()
	{
		return confNameVsClass;
	}

	public HashMap getConfNameVsListener()
	{
		return confNameVsListener;
	}

	public HashMap getConfNameVsList()
	{
		return confNameVsList;
	}

	public HashMap getFileVsAction()
	{
		return fileVsAction;
	}

	public HashMap getFileVsPreference()
	{
		return fileVsPreference;
	}

	public HashMap getFileVsModuleName()
	{
		return fileVsModuleName;
	}

	public HashMap getFileVsApplicationName()
	{
		return fileVsApplicationName;
	}

	public HashMap getFileVsPopulator()
	{
		return fileVsPopulator;
	}

	public String toString()
	{
		return "MigrationConfigParser" + configurationNames + confNameVsType + confNameVsList;
	}
}
