/*
 * Concrete UpdateQuery with no added behaviour, run by DataAccess.update(UpdateQuery).
 */
package com.adventnet.ds.query;

public class UpdateQueryImpl extends UpdateQuery
{
	public UpdateQueryImpl(String tableName)
	{
		super(tableName);
	}
}
