/*
 * Names a column for SQL, optionally qualified by a table alias, and wraps it in SQL functions by
 * nesting format patterns whose %s stands for the quoted name.
 */
package com.adventnet.ds.query;

public class Column
{
	private String tableAlias;
	private String columnName;
	/**
	 * A pattern of %s alone means no function is applied.
	 */
	private String function = "%s";

	public Column(String tableAlias, String columnName)
	{
		this.tableAlias = tableAlias;
		this.columnName = columnName;
	}

	private Column wrap(String pattern)
	{
		Column column = new Column(tableAlias, columnName);
		// Each wrap returns a copy with the old pattern nested inside the new one, leaving this
		// column unchanged. For example, distinct().count() gives COUNT(DISTINCT %s), printed as
		// COUNT(DISTINCT `e`.`id`).
		column.function = String.format(pattern, function);
		return column;
	}

	public Column count()
	{
		return wrap("COUNT(%s)");
	}

	public Column distinct()
	{
		return wrap("DISTINCT %s");
	}

	public String getTableAlias()
	{
		return tableAlias;
	}

	public String getColumnName()
	{
		return columnName;
	}

	/** The column as SQL, with its functions. */
	public String toString()
	{
		// A * column is left unquoted and unqualified.
		String name = columnName.equals("*") ? "*" : (tableAlias == null ? "" : "`" + tableAlias + "`.") + "`" + columnName + "`";
		return String.format(function, name);
	}
}
