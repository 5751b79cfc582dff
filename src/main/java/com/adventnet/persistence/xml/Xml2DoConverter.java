/*
 * Turns a data file into a WritableDataObject of rows, converting each attribute value through a
 * registered handler or by the column's data type.
 */
package com.adventnet.persistence.xml;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/** Reads a data file: each element is a row of the table it names, each attribute a column. */
public class Xml2DoConverter
{
	public static WritableDataObject transform(String path) throws Exception
	{
		WritableDataObject dobj = new WritableDataObject();
		NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path)).getDocumentElement().getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++)
		{
			// Only element children of the root are rows; text such as the whitespace between them
			// is skipped.
			if (!(nodes.item(i) instanceof Element))
			{
				continue;
			}
			Element el = (Element) nodes.item(i);
			String tableName = el.getTagName();
			Row row = new Row(tableName);
			NamedNodeMap attributes = el.getAttributes();
			for (int j = 0; j < attributes.getLength(); j++)
			{
				String column = attributes.item(j).getNodeName();
				String value = attributes.item(j).getNodeValue();
				// A handler registered for table.column takes precedence, and the column's type is
				// then not consulted.
				DynamicValueHandler handler = DynamicValueHandlerRepositry.handlers.get(tableName + "." + column);
				row.set(column, handler != null ? handler.getColumnValue(tableName, column, value)
						: convert(MetaDataUtil.getTableDefinitionByName(tableName).getColumnDefinitionByName(column).getDataType(), value));
			}
			dobj.addRow(row);
		}
		return dobj;
	}

	/**
	 * BIGINT and INTEGER values are parsed, throwing NumberFormatException on non-numeric text.
	 * BOOLEAN is true only for "true" in any letter case, so "yes" gives false. Every other type
	 * keeps the string, so a DATE stays text.
	 */
	private static Object convert(String dataType, String value)
	{
		switch (dataType)
		{
		case "BIGINT":
			return Long.valueOf(value);
		case "INTEGER":
			return Integer.valueOf(value);
		case "BOOLEAN":
			return Boolean.valueOf(value);
		default:
			return value;
		}
	}
}
