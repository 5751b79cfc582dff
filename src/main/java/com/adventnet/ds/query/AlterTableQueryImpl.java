/*
 * Concrete AlterTableQuery whose two-argument constructor leaves the column name null, for the
 * constraint operations.
 */
package com.adventnet.ds.query;

public class AlterTableQueryImpl extends AlterTableQuery
{
	public AlterTableQueryImpl(String tableName, int operationType)
	{
		super(tableName, null, operationType);
	}

	public AlterTableQueryImpl(String tableName, String columnName, int operationType)
	{
		super(tableName, columnName, operationType);
	}
}
