/*
 * Holds the name and ordered column names of a table's primary key; the parser names it table_PK
 * when the XML gives no name, and SQLGenerator writes the columns into PRIMARY KEY.
 */
package com.adventnet.db.persistence.metadata;

import java.util.List;

public class PrimaryKeyDefinition
{
	private String name;
	private List columnList;

	public PrimaryKeyDefinition(String name, List columnList)
	{
		this.name = name;
		this.columnList = columnList;
	}

	public String getName()
	{
		return name;
	}

	public List getColumnList()
	{
		return columnList;
	}
}
