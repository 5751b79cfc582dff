/*
 * Mutable description of one column as parsed from the data dictionary; SQLGenerator reads its
 * name, type, length, nullability, uniqueness and default to write the column's SQL.
 */
package com.adventnet.db.persistence.metadata;

public class ColumnDefinition
{
	private String tableName;
	private String columnName;
	/**
	 * Defaults to CHAR, which SQLGenerator writes as VARCHAR.
	 */
	private String dataType = "CHAR";
	/**
	 * Stays 0 unless set; the parser sets 50 for a CHAR column without max-size, and SQLGenerator
	 * also falls back to VARCHAR(50) for a length of 0.
	 */
	private int maxLength;
	/**
	 * True only until the parser sets it; a missing nullable attribute parses as false.
	 */
	private boolean nullable = true;
	private boolean unique;
	/**
	 * Parsed defaults are Strings; SQLGenerator quotes them only for CHAR columns.
	 */
	private Object defaultValue;
	private String description;
	private String displayName;
	private AllowedValues allowedValues;
	private UniqueValueGeneration uniqueValueGeneration;

	public String getTableName()
	{
		return tableName;
	}

	public void setTableName(String tableName)
	{
		this.tableName = tableName;
	}

	public String getColumnName()
	{
		return columnName;
	}

	public void setColumnName(String columnName)
	{
		this.columnName = columnName;
	}

	public String getDataType()
	{
		return dataType;
	}

	public void setDataType(String dataType)
	{
		this.dataType = dataType;
	}

	public int getMaxLength()
	{
		return maxLength;
	}

	public void setMaxLength(int maxLength)
	{
		this.maxLength = maxLength;
	}

	public boolean isNullable()
	{
		return nullable;
	}

	public void setNullable(boolean nullable)
	{
		this.nullable = nullable;
	}

	public boolean isUnique()
	{
		return unique;
	}

	public void setUnique(boolean unique)
	{
		this.unique = unique;
	}

	public Object getDefaultValue()
	{
		return defaultValue;
	}

	public void setDefaultValue(Object defaultValue)
	{
		this.defaultValue = defaultValue;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	public void setDisplayName(String displayName)
	{
		this.displayName = displayName;
	}

	public AllowedValues getAllowedValues()
	{
		return allowedValues;
	}

	public void setAllowedValues(AllowedValues allowedValues)
	{
		this.allowedValues = allowedValues;
	}

	public UniqueValueGeneration getUniqueValueGeneration()
	{
		return uniqueValueGeneration;
	}

	public void setUniqueValueGeneration(UniqueValueGeneration uniqueValueGeneration)
	{
		this.uniqueValueGeneration = uniqueValueGeneration;
	}

	public String toString()
	{
		// Example: T.A CHAR(20).
		return tableName + "." + columnName + " " + dataType + "(" + maxLength + ")";
	}
}
