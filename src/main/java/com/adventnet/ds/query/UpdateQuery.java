/*
 * Holds an UPDATE on one table: the column values to set and one optional Criteria.
 */
package com.adventnet.ds.query;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class UpdateQuery
{
	private String tableName;
	/**
	 * The map keeps the order in which columns were first set. Setting a column again replaces its
	 * value without moving it.
	 */
	private Map updateColumns = new LinkedHashMap();
	private Criteria criteria;

	protected UpdateQuery(String tableName)
	{
		this.tableName = tableName;
	}

	public String getTableName()
	{
		return tableName;
	}

	public void setUpdateColumn(String columnName, Object value)
	{
		updateColumns.put(columnName, value);
	}

	public Map getUpdateColumns()
	{
		return updateColumns;
	}

	public void setCriteria(Criteria criteria)
	{
		this.criteria = criteria;
	}

	public Criteria getCriteria()
	{
		return criteria;
	}
}
