/*
 * Concrete SelectQuery with no added behaviour, which DataAccess uses to build its reads.
 */
package com.adventnet.ds.query;

public class SelectQueryImpl extends SelectQuery
{
	public SelectQueryImpl(Table table)
	{
		super(table);
	}
}
