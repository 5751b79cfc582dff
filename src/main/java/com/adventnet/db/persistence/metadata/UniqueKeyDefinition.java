package com.adventnet.db.persistence.metadata;

import java.util.List;

/** A unique key: an index whose columns hold no duplicate values. */
public class UniqueKeyDefinition extends IndexDefinition
{
	/**
	 * Same data as an index; only the SQL made from it differs.
	 */
	public UniqueKeyDefinition(String name, List columns)
	{
		super(name, columns);
	}
}
