package com.adventnet.persistence.xml;

/** Turns the value that a data file gives for a column into the value that is stored. */
public interface DynamicValueHandler
{
	/**
	 * Receives the raw attribute text; its result is stored as returned, with no further type
	 * conversion.
	 */
	Object getColumnValue(String tableName, String columnName, String xmlValue);
}
