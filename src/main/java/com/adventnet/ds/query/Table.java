/*
 * Names the table a SelectQuery reads from, holding only the name.
 */
package com.adventnet.ds.query;

public class Table
{
	private String tableName;

	public Table(String tableName)
	{
		this.tableName = tableName;
	}

	public String getTableName()
	{
		return tableName;
	}
}
