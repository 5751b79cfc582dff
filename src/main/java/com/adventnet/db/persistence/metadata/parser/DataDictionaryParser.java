/*
 * Builds a DataDictionary from an already parsed DOM of a data-dictionary XML file; parseDocument
 * must run before getDataDictionary returns anything but null. It walks each direct table child of
 * the root and builds the table's columns, primary key, foreign keys, unique keys and indexes.
 * Each finished table is added to the dictionary, replacing an earlier table of the same name. The
 * helpers look only at direct children, turn missing or empty attributes into null, and split
 * comma-separated column lists.
 */
package com.adventnet.db.persistence.metadata.parser;

import com.adventnet.db.persistence.metadata.AllowedValues;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.UniqueValueGeneration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DataDictionaryParser
{
	private static Logger logger = Logger.getLogger(DataDictionaryParser.class.getName());
	private Document document;
	private String url;
	private DataDictionary dataDictionary;

	public DataDictionaryParser(Document document, String url)
	{
		this.document = document;
		this.url = url;
	}

	public DataDictionary getDataDictionary()
	{
		return dataDictionary;
	}

	public void parseDocument()
	{
		Element root = document.getDocumentElement();
		// The root's name becomes the dictionary name and, below, every table's module name.
		dataDictionary = new DataDictionary(root.getAttribute("name"));
		for (Element tableEl : children(root, "table"))
		{
			String tableName = tableEl.getAttribute("name");
			TableDefinition td = new TableDefinition(tableName);
			td.setModuleName(dataDictionary.getName());
			for (Element colEl : children(tableEl, "column"))
			{
				td.addColumnDefinition(parseColumn(tableName, colEl));
			}
			// With more than one primary-key element, the last one wins.
			for (Element el : children(tableEl, "primary-key"))
			{
				String name = attr(el, "name");
				// With no name, table T gets the key name T_PK.
				td.setPrimaryKey(new PrimaryKeyDefinition(name != null ? name : tableName + "_PK", columns(el, "columns")));
			}
			for (Element el : children(tableEl, "foreign-key"))
			{
				String constraint = el.getAttribute("constraint");
				ForeignKeyDefinition fk = new ForeignKeyDefinition(el.getAttribute("name"), tableName, el.getAttribute("reference-table"), columns(el, "local-columns"),
						columns(el, "reference-columns"), constraint.equals("ON-DELETE-CASCADE") ? 1 : constraint.equals("ON-DELETE-SET-NULL") ? 2 : 0);
				// parseBoolean is true only for "true" in any case, so a missing attribute gives
				// false.
				fk.setBidirectional(Boolean.parseBoolean(el.getAttribute("bidirectional")));
				fk.setDescription(attr(el, "description"));
				td.addForeignKey(fk);
			}
			for (Element el : children(tableEl, "unique-key"))
			{
				td.addUniqueKey(new UniqueKeyDefinition(el.getAttribute("name"), columns(el, "columns")));
			}
			for (Element el : children(tableEl, "index"))
			{
				td.addIndex(new IndexDefinition(el.getAttribute("name"), columns(el, "columns")));
			}
			dataDictionary.addTableDefinition(td);
		}
		logger.log(Level.INFO, "Parsed the data dictionary [{0}] from [{1}]", new Object[]{dataDictionary.getName(), url});
	}

	private static ColumnDefinition parseColumn(String tableName, Element colEl)
	{
		ColumnDefinition cd = new ColumnDefinition();
		cd.setTableName(tableName);
		cd.setColumnName(colEl.getAttribute("name"));
		cd.setDataType(colEl.getAttribute("data-type"));
		String maxSize = attr(colEl, "max-size");
		// Example: max-size="100" gives 100, CHAR without max-size gives 50, any other type
		// without it gives 0; a non-numeric max-size throws NumberFormatException.
		cd.setMaxLength(maxSize != null ? Integer.parseInt(maxSize) : cd.getDataType().equals("CHAR") ? 50 : 0);
		// A missing nullable attribute gives false, so the column is written NOT NULL.
		cd.setNullable(Boolean.parseBoolean(colEl.getAttribute("nullable")));
		cd.setUnique(Boolean.parseBoolean(colEl.getAttribute("unique")));
		// The default stays a String, whatever the column's type.
		cd.setDefaultValue(attr(colEl, "default-value"));
		cd.setDescription(attr(colEl, "description"));
		cd.setDisplayName(attr(colEl, "display-name"));
		if (attr(colEl, "generator") != null)
		{
			cd.setUniqueValueGeneration(new UniqueValueGeneration(colEl.getAttribute("generator")));
		}
		// With several allowed-values elements, each one replaces the previous, so the last one is
		// kept.
		for (Element avEl : children(colEl, "allowed-values"))
		{
			AllowedValues av = new AllowedValues();
			av.setFromVal(attr(avEl, "from"));
			av.setToVal(attr(avEl, "to"));
			av.setPattern(attr(avEl, "pattern"));
			List values = new ArrayList();
			for (Element valueEl : children(avEl, "value"))
			{
				values.add(valueEl.getTextContent());
			}
			// An empty list is stored as null, so "no value list" has one representation.
			av.setValueList(values.isEmpty() ? null : values);
			cd.setAllowedValues(av);
		}
		return cd;
	}

	private static List<Element> children(Element parent, String tagName)
	{
		List<Element> elements = new ArrayList<Element>();
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++)
		{
			// Only direct element children count; text nodes and deeper elements of the same tag
			// are skipped.
			if (nodes.item(i) instanceof Element && ((Element) nodes.item(i)).getTagName().equals(tagName))
			{
				elements.add((Element) nodes.item(i));
			}
		}
		return elements;
	}

	private static String attr(Element el, String name)
	{
		String value = el.getAttribute(name);
		// DOM getAttribute returns "" for a missing attribute, so this folds missing and empty
		// into null.
		return value.length() == 0 ? null : value;
	}

	private static List columns(Element el, String name)
	{
		// Commas and the whitespace around them separate names, so "A , B" gives [A, B] and a
		// missing attribute gives one empty name; copying into an ArrayList makes the fixed-size
		// result of Arrays.asList growable.
		return new ArrayList(Arrays.asList(el.getAttribute(name).split("\\s*,\\s*")));
	}
}
