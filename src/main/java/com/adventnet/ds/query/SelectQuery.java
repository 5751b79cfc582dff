/*
 * Holds the parts of a single-table SELECT: the table, the columns to select, one optional
 * Criteria and the sort columns, each list kept in the order added.
 */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public abstract class SelectQuery
{
	private Table table;
	/**
	 * The getters return these live lists, so callers can still change them after adding.
	 */
	private List selectColumns = new ArrayList();
	private Criteria criteria;
	private List sortColumns = new ArrayList();

	protected SelectQuery(Table table)
	{
		this.table = table;
	}

	public Table getTable()
	{
		return table;
	}

	public void addSelectColumn(Column column)
	{
		selectColumns.add(column);
	}

	public List getSelectColumns()
	{
		return selectColumns;
	}

	public void setCriteria(Criteria criteria)
	{
		this.criteria = criteria;
	}

	public Criteria getCriteria()
	{
		return criteria;
	}

	public void addSortColumn(SortColumn sortColumn)
	{
		sortColumns.add(sortColumn);
	}

	public List getSortColumns()
	{
		return sortColumns;
	}
}
