/*
 * Checked exception for data-access failures, optionally carrying the underlying cause.
 */
package com.adventnet.persistence;

public class DataAccessException extends Exception
{
	public DataAccessException(String message)
	{
		super(message);
	}

	public DataAccessException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
