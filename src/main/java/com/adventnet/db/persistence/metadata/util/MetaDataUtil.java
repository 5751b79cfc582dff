/*
 * Keeps a static map from data-dictionary name to DataDictionary, in the order the names were
 * first registered, and answers each table question by scanning that map. loadDataDictionary
 * parses a dictionary from a URL, registers it and can create its tables through DataAccess. Table
 * changes go through addTableDefinition and removeTableDefinition. The foreign-key queries walk
 * every table of every registered dictionary.
 */
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataModelUpdateUtil;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/** The in-memory registry of the data dictionaries and their tables. */
public class MetaDataUtil
{
	private static Logger logger = Logger.getLogger(MetaDataUtil.class.getName());
	/**
	 * LinkedHashMap keeps registration order, so a table-name lookup returns the first dictionary
	 * in that order that holds the table. Putting an existing name again replaces the value but
	 * keeps its original position.
	 */
	private static Map<String, DataDictionary> dataDictionaries = new LinkedHashMap<String, DataDictionary>();

	public static void loadDataDictionary(URL url, boolean createTables) throws Exception
	{
		DataDictionary dd = DataModelUpdateUtil.getDataDictionary(url);
		// The dictionary is registered before any table is created, so it stays registered if
		// createTables then throws.
		addDataDictionaryConfiguration(dd);
		logger.log(Level.INFO, "Loaded the data dictionary [{0}] from [{1}]", new Object[]{dd.getName(), url});
		if (createTables)
		{
			DataAccess.createTables(dd.getTableDefinitions());
		}
	}

	public static DataDictionary getDataDictionary(String ddName)
	{
		return dataDictionaries.get(ddName);
	}

	public static String[] getAllDataDictionarNames()
	{
		return dataDictionaries.keySet().toArray(new String[0]);
	}

	public static void addDataDictionaryConfiguration(DataDictionary dd)
	{
		// The key comes from dd.getName(), and any dictionary already under that name is replaced.
		dataDictionaries.put(dd.getName(), dd);
	}

	public static void removeDataDictionaryConfiguration(String ddName)
	{
		dataDictionaries.remove(ddName);
	}

	public static void addTableDefinition(String ddName, TableDefinition td)
	{
		DataDictionary dd = dataDictionaries.get(ddName);
		// An unknown module name gets a new empty dictionary under ddName, so adding a table never
		// fails for lack of a dictionary.
		if (dd == null)
		{
			dd = new DataDictionary(ddName);
			dataDictionaries.put(ddName, dd);
		}
		dd.addTableDefinition(td);
	}

	public static void removeTableDefinition(String tableName)
	{
		// The name is removed from every dictionary, not only from the first one that holds it.
		for (DataDictionary dd : dataDictionaries.values())
		{
			dd.removeTableDefinition(tableName);
		}
	}

	public static TableDefinition getTableDefinitionByName(String tableName)
	{
		// The first hit in registration order wins, and null comes back when no dictionary holds
		// the name.
		for (DataDictionary dd : dataDictionaries.values())
		{
			TableDefinition td = dd.getTableDefinitionByName(tableName);
			if (td != null)
			{
				return td;
			}
		}
		return null;
	}

	/** The foreign keys of other tables whose master is this table. */
	public static List getReferringForeignKeyDefinitions(String tableName)
	{
		List fks = new ArrayList();
		for (DataDictionary dd : dataDictionaries.values())
		{
			for (Iterator it = dd.getTableDefinitions().iterator(); it.hasNext();)
			{
				TableDefinition td = (TableDefinition) it.next();
				for (Iterator fkIt = td.getForeignKeyList().iterator(); fkIt.hasNext();)
				{
					ForeignKeyDefinition fk = (ForeignKeyDefinition) fkIt.next();
					// The second test leaves out a table's keys to itself: for tableName Emp, a
					// key from Emp.MANAGER to Emp is skipped.
					if (fk.getMasterTableName().equals(tableName) && !td.getTableName().equals(tableName))
					{
						fks.add(fk);
					}
				}
			}
		}
		return fks;
	}

	/** The table and every table with a foreign key to it. */
	public static List getAllRelatedTableDefinitions(String tableName)
	{
		List tds = new ArrayList();
		// The table itself comes first. Its slaves follow in the order their keys were found, and
		// a slave with two keys to the table is listed once because of the contains check.
		tds.add(getTableDefinitionByName(tableName));
		for (Iterator it = getReferringForeignKeyDefinitions(tableName).iterator(); it.hasNext();)
		{
			TableDefinition slave = getTableDefinitionByName(((ForeignKeyDefinition) it.next()).getSlaveTableName());
			if (!tds.contains(slave))
			{
				tds.add(slave);
			}
		}
		return tds;
	}

	/**
	 * Unlike getTableDefinitionByName, an unknown table throws here instead of returning null.
	 */
	public static String getModuleNameOfTable(String tableName) throws MetaDataException
	{
		for (DataDictionary dd : dataDictionaries.values())
		{
			if (dd.getTableDefinitionByName(tableName) != null)
			{
				return dd.getName();
			}
		}
		throw new MetaDataException("No such table [" + tableName + "] in the meta-data");
	}
}
