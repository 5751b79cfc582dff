package com.adventnet.db.persistence.metadata;

import java.util.List;

public class UniqueKeyDefinition
{
	private String name;
	private List columns;

	public UniqueKeyDefinition(String name, List columns)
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
