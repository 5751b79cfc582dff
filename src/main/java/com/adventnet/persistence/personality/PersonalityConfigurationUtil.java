/*
 * Reads personality definitions either from a configuration XML file or from the database, deletes
 * a module's personalities, and tells whether a table takes part in any personality. Reading a
 * file builds one Personality row per personality element, one DominantTableConfig row for it, and
 * one ConstituentTable row per constituent-table element. Table and constraint names are resolved
 * to ids through SBCache, so those tables and constraints must already be in the schema-browser
 * rows.
 */
package com.adventnet.persistence.personality;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.SBCache;
import com.adventnet.persistence.WritableDataObject;

import java.net.URL;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** The personalities of a module: Personality, DominantTableConfig and ConstituentTable rows. */
public class PersonalityConfigurationUtil
{
	/** With a URL, the rows of that personality-configuration.xml; with null, the module's rows in the DB. */
	public static DataObject initializePersonalityConfiguration(String moduleName, URL url) throws Exception
	{
		if (url == null)
		{
			// Reads the three tables together under one criterion on Personality.MODULENAME.
			return DataAccess.get(Arrays.asList("Personality", "DominantTableConfig", "ConstituentTable"),
					new Criteria(new Column("Personality", "MODULENAME"), moduleName, Criteria.EQUAL));
		}
		DataObject dobj = new WritableDataObject();
		// getElementsByTagName finds personality elements at any depth below the root.
		NodeList personalities = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(url.toString()).getDocumentElement().getElementsByTagName("personality");
		for (int i = 0; i < personalities.getLength(); i++)
		{
			Element el = (Element) personalities.item(i);
			Row personality = new Row("Personality");
			personality.set("PERSONALITYNAME", el.getAttribute("name"));
			personality.set("MODULENAME", moduleName);
			dobj.addRow(personality);
			Row dominant = new Row("DominantTableConfig");
			// The child rows take the Personality row's PERSONALITYID object before anything is
			// written, so they stay tied to it within the returned object.
			dominant.set("PERSONALITYID", personality.get("PERSONALITYID"));
			// An unknown dominant-table name gives a null id rather than an error.
			dominant.set("DOMINANTTABLEID", SBCache.getTableID(el.getAttribute("dominant-table")));
			dobj.addRow(dominant);
			NodeList constituents = el.getElementsByTagName("constituent-table");
			for (int j = 0; j < constituents.getLength(); j++)
			{
				Element constituentEl = (Element) constituents.item(j);
				Row constituent = new Row("ConstituentTable");
				constituent.set("PERSONALITYID", personality.get("PERSONALITYID"));
				constituent.set("TABLEID", SBCache.getTableID(constituentEl.getAttribute("name")));
				// fk-name is resolved through ConstraintDefinition, so it must name a constraint
				// already stored there.
				constituent.set("FKCONSTRAINT_ID", SBCache.getConstraintID(constituentEl.getAttribute("fk-name")));
				dobj.addRow(constituent);
			}
		}
		return dobj;
	}

	/** Deletes the module's Personality rows; their other rows cascade. */
	public static void removePersonalityConfiguration(String moduleName) throws Exception
	{
		DataAccess.delete(new Criteria(new Column("Personality", "MODULENAME"), moduleName, Criteria.EQUAL));
	}

	/** Whether the table is a dominant or constituent table of some personality in the DB. */
	public static boolean isPartOfPersonality(String tableName) throws DataAccessException
	{
		Object tableID = SBCache.getTableID(tableName);
		// Returns true when either table has a row for the id; the second query runs only if the
		// first finds none.
		return DataAccess.get("DominantTableConfig", new Criteria(new Column("DominantTableConfig", "DOMINANTTABLEID"), tableID, Criteria.EQUAL)).size("DominantTableConfig") > 0
				|| DataAccess.get("ConstituentTable", new Criteria(new Column("ConstituentTable", "TABLEID"), tableID, Criteria.EQUAL)).size("ConstituentTable") > 0;
	}
}
