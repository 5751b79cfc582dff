/*
 * Named, ordered collection of table definitions with lookup by table name through a linear scan;
 * adding a table replaces any table of the same name, so each name appears at most once.
 */
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class DataDictionary
{
	private String name;
	private List<TableDefinition> tableDefinitions = new ArrayList<TableDefinition>();

	public DataDictionary(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public List getTableDefinitions()
	{
		return tableDefinitions;
	}

	public TableDefinition getTableDefinitionByName(String tableName)
	{
		for (TableDefinition td : tableDefinitions)
		{
			if (td.getTableName().equals(tableName))
			{
				return td;
			}
		}
		return null;
	}

	/** Adds the table, in place of one of the same name. */
	public void addTableDefinition(TableDefinition td)
	{
		TableDefinition old = getTableDefinitionByName(td.getTableName());
		if (old != null)
		{
			// The replacement takes the old entry's position, so table order is kept.
			tableDefinitions.set(tableDefinitions.indexOf(old), td);
		}

		else
		{
			tableDefinitions.add(td);
		}
	}

	public void removeTableDefinition(String tableName)
	{
		// An unknown name passes null to remove, which changes nothing.
		tableDefinitions.remove(getTableDefinitionByName(tableName));
	}

	public String toString()
	{
		// Example: a dictionary D with tables T1 and T2 prints as D[T1, T2], through
		// TableDefinition.toString.
		return name + tableDefinitions;
	}
}
