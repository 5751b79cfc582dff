/*
 * Holds one row of a table named in the meta-data, with its values in the table's column order,
 * read and written by 1-based index or by column name.
 */
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.internal.UniqueValueHolder;

import java.util.Arrays;
import java.util.List;

public class Row
{
	String tableName;
	List columnNames;
	Object[] values;

	/**
	 * Throws IllegalArgumentException for a table unknown to MetaDataUtil. A column with unique
	 * value generation starts with a UniqueValueHolder for its generator and table, and every
	 * other column starts with null.
	 */
	public Row(String tableName)
	{
		this.tableName = tableName;
		TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
		if (td == null)
		{
			throw new IllegalArgumentException("No such table [" + tableName + "] in the meta-data");
		}
		columnNames = td.getColumnNames();
		values = new Object[columnNames.size()];
		for (int i = 0; i < values.length; i++)
		{
			ColumnDefinition cd = (ColumnDefinition) td.getColumnList().get(i);
			if (cd.getUniqueValueGeneration() != null)
			{
				UniqueValueHolder holder = new UniqueValueHolder();
				holder.setGeneratorName(cd.getUniqueValueGeneration().getGeneratorName());
				holder.setTableName(tableName);
				values[i] = holder;
			}
		}
	}

	public String getTableName()
	{
		return tableName;
	}

	public Object get(int columnIndex)
	{
		// Indexes are 1-based: get(1) reads values[0], while 0 or a number past the column count
		// throws ArrayIndexOutOfBoundsException.
		return values[columnIndex - 1];
	}

	public Object get(String columnName)
	{
		return values[indexOf(columnName)];
	}

	public void set(int columnIndex, Object value)
	{
		values[columnIndex - 1] = value;
	}

	public void set(String columnName, Object value)
	{
		values[indexOf(columnName)] = value;
	}

	private int indexOf(String columnName)
	{
		// Matches with List.indexOf, so the name must equal the stored column name exactly, case
		// included.
		int index = columnNames.indexOf(columnName);
		if (index < 0)
		{
			throw new IllegalArgumentException("No such column [" + columnName + "] in the table [" + tableName + "]");
		}
		return index;
	}

	public String toString()
	{
		return tableName + columnNames + Arrays.asList(values);
	}
}
