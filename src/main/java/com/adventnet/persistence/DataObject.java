/*
 * Groups Rows by table name, tables in the order first seen, and records the rows added, updated
 * or deleted so DataAccess.update can replay them as SQL. Lookups scan the rows, filtered by an
 * optional Criteria evaluated in memory. updateRow skips rows already recorded as added or
 * updated. deleteRows removes a row's pending update, and a row whose pending add it cancels gets
 * no DELETE.
 */
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Criteria;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Rows per table, in insertion order, with the operations done on them since the last clearOperations(). */
public abstract class DataObject
{
	/**
	 * Keys keep the order of the first row added per table, and a null-table lookup walks the
	 * tables in that order.
	 */
	Map<String, List<Row>> tables = new LinkedHashMap<String, List<Row>>();
	/**
	 * These lists use equals through contains and remove, so Row's equals decides which rows count
	 * as the same.
	 */
	List<Row> addedRows = new ArrayList<Row>();
	List<Row> updatedRows = new ArrayList<Row>();
	List<Row> deletedRows = new ArrayList<Row>();

	public Iterator getRows(String tableName)
	{
		return getRows(tableName, null);
	}

	/** The rows of the table (of all tables for null) that the criteria (null: all) matches. */
	public Iterator getRows(String tableName, Criteria criteria)
	{
		List rows = new ArrayList();
		for (Map.Entry<String, List<Row>> entry : tables.entrySet())
		{
			if (tableName == null || entry.getKey().equals(tableName))
			{
				for (Row row : entry.getValue())
				{
					if (criteria == null || criteria.matches(row))
					{
						rows.add(row);
					}
				}
			}
		}
		return rows.iterator();
	}

	public Row getRow(String tableName)
	{
		return getRow(tableName, null);
	}

	public Row getRow(String tableName, Criteria criteria)
	{
		Iterator it = getRows(tableName, criteria);
		return it.hasNext() ? (Row) it.next() : null;
	}

	/** The values of one column of the table's rows. */
	public Iterator get(String tableName, int columnIndex)
	{
		List values = new ArrayList();
		for (Iterator it = getRows(tableName); it.hasNext();)
		{
			values.add(((Row) it.next()).get(columnIndex));
		}
		return values.iterator();
	}

	public List getTableNames()
	{
		return new ArrayList(tables.keySet());
	}

	public int size(String tableName)
	{
		// An unknown table gives 0 rather than an exception.
		return tables.containsKey(tableName) ? tables.get(tableName).size() : 0;
	}

	public boolean containsTable(String tableName)
	{
		return tables.containsKey(tableName);
	}

	public void addRow(Row row)
	{
		// The table's list is created when its first row arrives.
		tables.computeIfAbsent(row.getTableName(), t -> new ArrayList<Row>()).add(row);
		addedRows.add(row);
	}

	public void updateRow(Row row)
	{
		// A row added since the last clear is inserted with its current values anyway, so it is
		// not also recorded as updated. A repeated update is recorded once.
		if (!addedRows.contains(row) && !updatedRows.contains(row))
		{
			updatedRows.add(row);
		}
	}

	public void deleteRows(String tableName, Criteria criteria)
	{
		// getRows returns a new list, so removing rows from the table's list inside this loop does
		// not disturb the iteration.
		for (Iterator it = getRows(tableName, criteria); it.hasNext();)
		{
			Row row = (Row) it.next();
			tables.get(tableName).remove(row);
			updatedRows.remove(row);
			// A row added since the last clear is simply dropped, and only rows that already
			// existed get a DELETE.
			if (!addedRows.remove(row))
			{
				deletedRows.add(row);
			}
		}
	}

	/** Sets the value in the table's first row. */
	public void set(String tableName, String columnName, Object value)
	{
		// The table must already hold at least one row.
		Row row = getRow(tableName);
		row.set(columnName, value);
		updateRow(row);
	}

	public void set(String tableName, int columnIndex, Object value)
	{
		Row row = getRow(tableName);
		row.set(columnIndex, value);
		updateRow(row);
	}

	public void clearOperations()
	{
		addedRows.clear();
		updatedRows.clear();
		deletedRows.clear();
	}

	/** A new object with the row and the rows of those tables that refer to it by a foreign key. */
	public DataObject getDataObject(List tableNames, Row row)
	{
		DataObject dobj = new WritableDataObject();
		// The given row is added first, then the matching slave rows, table by table in list
		// order.
		dobj.addRow(row);
		for (Iterator it = tableNames.iterator(); it.hasNext();)
		{
			String tableName = (String) it.next();
			for (Iterator fks = MetaDataUtil.getTableDefinitionByName(tableName).getForeignKeyList().iterator(); fks.hasNext();)
			{
				ForeignKeyDefinition fk = (ForeignKeyDefinition) fks.next();
				// Keys to other masters are skipped, and so is the row's own table, so
				// self-references are not followed.
				if (!fk.getMasterTableName().equals(row.getTableName()) || tableName.equals(row.getTableName()))
				{
					continue;
				}
				for (Iterator rows = getRows(tableName); rows.hasNext();)
				{
					Row slave = (Row) rows.next();
					boolean joined = true;
					// Every column pair must match by String.valueOf. For example, a slave DEPT_ID
					// of 10 joins a master ID of "10", and a key with no columns joins every slave
					// row.
					for (int i = 0; i < fk.getFkColumns().size(); i++)
					{
						joined &= String.valueOf(slave.get((String) fk.getFkColumns().get(i))).equals(String.valueOf(row.get((String) fk.getFkRefColumns().get(i))));
					}
					if (joined)
					{
						dobj.addRow(slave);
					}
				}
			}
		}
		// clearOperations is not called, so every row in the new object stays recorded as added.
		return dobj;
	}

	public String toString()
	{
		return tables.toString();
	}
}
