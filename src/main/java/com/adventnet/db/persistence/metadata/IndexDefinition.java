/*
 * A named list of columns, also the base of UniqueKeyDefinition, so TableDefinition can search
 * both kinds with one helper.
 */
package com.adventnet.db.persistence.metadata;

import java.util.List;

public class IndexDefinition
{
	private String name;
	private List columns;

	public IndexDefinition(String name, List columns)
	{
		this.name = name;
		this.columns = columns;
	}

	public String getName()
	{
		return name;
	}

	public List getColumns()
	{
		return columns;
	}
}
