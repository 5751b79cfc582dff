/*
 * One ORDER BY entry, printed as the quoted column followed by ASC or DESC, for example
 * `Emp`.`NAME` DESC.
 */
package com.adventnet.ds.query;

public class SortColumn
{
	private Column column;
	private boolean ascending;

	public SortColumn(String tableName, String columnName, boolean ascending)
	{
		this.column = new Column(tableName, columnName);
		this.ascending = ascending;
	}

	public String toString()
	{
		return column + (ascending ? " ASC" : " DESC");
	}
}
