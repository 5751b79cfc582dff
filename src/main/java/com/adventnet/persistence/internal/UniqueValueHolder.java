package com.adventnet.persistence.internal;

/** Stands in a row for a value that is generated when the row is written. */
public class UniqueValueHolder
{
	/**
	 * The generator to use and the table of the row; toString shows only the generator.
	 */
	private String generatorName;
	private String tableName;

	public String getGeneratorName()
	{
		return generatorName;
	}

	public void setGeneratorName(String generatorName)
	{
		this.generatorName = generatorName;
	}

	public String getTableName()
	{
		return tableName;
	}

	public void setTableName(String tableName)
	{
		this.tableName = tableName;
	}

	public String toString()
	{
		return "UVH:" + generatorName;
	}
}
