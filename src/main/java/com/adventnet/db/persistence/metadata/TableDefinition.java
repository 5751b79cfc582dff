/*
 * Mutable definition of one table: columns, primary key, foreign keys, unique keys and indexes,
 * each kept in insertion order. The getters return the live lists, so changes made through them
 * change the definition. Lookups by name scan linearly and return null when nothing matches, and
 * removing a missing name changes nothing.
 */
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class TableDefinition
{
	private String tableName;
	/**
	 * The parser sets this to the data dictionary's name.
	 */
	private String moduleName;
	private List<ColumnDefinition> columnList = new ArrayList<ColumnDefinition>();
	private PrimaryKeyDefinition primaryKey;
	private List<ForeignKeyDefinition> foreignKeyList = new ArrayList<ForeignKeyDefinition>();
	private List<UniqueKeyDefinition> uniqueKeys = new ArrayList<UniqueKeyDefinition>();
	private List<IndexDefinition> indexes = new ArrayList<IndexDefinition>();

	public TableDefinition(String tableName)
	{
		this.tableName = tableName;
	}

	public String getTableName()
	{
		return tableName;
	}

	public String getModuleName()
	{
		return moduleName;
	}

	public void setModuleName(String moduleName)
	{
		this.moduleName = moduleName;
	}

	public List getColumnList()
	{
		return columnList;
	}

	/**
	 * Builds a new list on every call, in column order.
	 */
	public List getColumnNames()
	{
		List names = new ArrayList();
		for (ColumnDefinition cd : columnList)
		{
			names.add(cd.getColumnName());
		}
		return names;
	}

	public ColumnDefinition getColumnDefinitionByName(String columnName)
	{
		// The name list has the same order as columnList, so the position found maps straight back
		// to the definition.
		int index = getColumnNames().indexOf(columnName);
		return index < 0 ? null : columnList.get(index);
	}

	public void addColumnDefinition(ColumnDefinition cd)
	{
		columnList.add(cd);
	}

	public void removeColumnDefinition(String columnName)
	{
		columnList.remove(getColumnDefinitionByName(columnName));
	}

	public PrimaryKeyDefinition getPrimaryKey()
	{
		return primaryKey;
	}

	public void setPrimaryKey(PrimaryKeyDefinition primaryKey)
	{
		this.primaryKey = primaryKey;
	}

	public List getForeignKeyList()
	{
		return foreignKeyList;
	}

	public ForeignKeyDefinition getForeignKeyDefinitionByName(String name)
	{
		for (ForeignKeyDefinition fk : foreignKeyList)
		{
			if (fk.getName().equals(name))
			{
				return fk;
			}
		}
		return null;
	}

	public void addForeignKey(ForeignKeyDefinition fk)
	{
		// Duplicates are not checked; lookup by name returns the first match.
		foreignKeyList.add(fk);
	}

	public void removeForeignKey(String name)
	{
		foreignKeyList.remove(getForeignKeyDefinitionByName(name));
	}

	public List getUniqueKeys()
	{
		return uniqueKeys;
	}

	public UniqueKeyDefinition getUniqueKeyDefinitionByName(String name)
	{
		return getByName(uniqueKeys, name);
	}

	public void addUniqueKey(UniqueKeyDefinition uk)
	{
		uniqueKeys.add(uk);
	}

	public void removeUniqueKey(String name)
	{
		uniqueKeys.remove(getUniqueKeyDefinitionByName(name));
	}

	public List getIndexes()
	{
		return indexes;
	}

	public IndexDefinition getIndexDefinitionByName(String name)
	{
		return getByName(indexes, name);
	}

	/**
	 * Generic over IndexDefinition, so the same scan serves indexes and unique keys.
	 */
	private static <T extends IndexDefinition> T getByName(List<T> keys, String name)
	{
		for (T key : keys)
		{
			if (key.getName().equals(name))
			{
				return key;
			}
		}
		return null;
	}

	public void addIndex(IndexDefinition idx)
	{
		indexes.add(idx);
	}

	public void removeIndex(String name)
	{
		indexes.remove(getIndexDefinitionByName(name));
	}

	public String toString()
	{
		// Just the name, which DataDictionary.toString uses.
		return tableName;
	}
}
