/*
 * Checked exception for a query that lacks a required part, as thrown by AlterTableQuery.validate.
 */
package com.adventnet.ds.query;

public class QueryConstructionException extends Exception
{
	public QueryConstructionException(String message)
	{
		super(message);
	}
}
