/*
 * Checked exception that carries only a message, for problems found in metadata.
 */
package com.adventnet.db.persistence.metadata;

public class MetaDataException extends Exception
{
	public MetaDataException(String message)
	{
		super(message);
	}
}
