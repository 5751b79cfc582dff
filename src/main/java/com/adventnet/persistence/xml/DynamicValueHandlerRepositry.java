/*
 * Parses a list of handlers from a URL and instantiates each named class into a static map that
 * Xml2DoConverter reads.
 */
package com.adventnet.persistence.xml;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** The dynamic value handlers of the JVM, one per table and column. */
public class DynamicValueHandlerRepositry
{
	private static Logger logger = Logger.getLogger(DynamicValueHandlerRepositry.class.getName());
	/**
	 * Static, so every instance of this class, and Xml2DoConverter too, share one map keyed by
	 * table.column.
	 */
	static Map<String, DynamicValueHandler> handlers = new HashMap<String, DynamicValueHandler>();

	public void parse(URL url) throws Exception
	{
		NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(url.toString()).getDocumentElement().getElementsByTagName("dynamic-value-handler");
		for (int i = 0; i < nodes.getLength(); i++)
		{
			Element el = (Element) nodes.item(i);
			// Table Emp and column NAME give the key Emp.NAME; a later entry for the same key
			// replaces the earlier handler.
			String key = el.getAttribute("table") + "." + el.getAttribute("column");
			// The class needs a no-argument constructor and must implement DynamicValueHandler;
			// otherwise the reflection or the cast throws and parsing stops.
			handlers.put(key, (DynamicValueHandler) Class.forName(el.getAttribute("class")).getDeclaredConstructor().newInstance());
			logger.log(Level.INFO, "Registered the dynamic value handler [{0}] for [{1}]", new Object[]{el.getAttribute("class"), key});
		}
	}
}
