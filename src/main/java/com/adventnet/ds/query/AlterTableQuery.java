/*
 * Holds the parameters of one ALTER TABLE operation: the table, a column or constraint name, an
 * operation code and the values that code needs. Setters for seven column attributes also flag
 * their slot in modifiedValues, so a consumer can tell which attributes were set explicitly.
 * validate checks only that the names the operation code needs are present. The executable flag
 * lets DataAccess.alterTable update the in-memory definition and schema-browser rows without
 * running the statement.
 */
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.AllowedValues;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueValueGeneration;

import java.util.List;

public abstract class AlterTableQuery
{
	private String tableName;
	private String columnName;
	private int operationType;
	private String constraintName;
	private String dataType;
	private int maxLength;
	private Object defaultValue;
	private String description;
	private String displayName;
	private AllowedValues allowedValues;
	private UniqueValueGeneration uniqueValueGeneration;
	/**
	 * Nullable starts true, so a column built from a query that never calls setNullable is
	 * nullable.
	 */
	private boolean nullable = true;
	private boolean unique;
	private String fkMasterTableName;
	private List fkLocalColumns;
	private List fkReferenceColumns;
	private int fkConstraint;
	private boolean bidirectional;
	private List pkColumns;
	private List uniqueCols;
	private List indexColumns;
	private TableDefinition tableDefinition;
	/**
	 * When false, DataAccess.alterTable skips the database call but still changes the table
	 * definition and rewrites its schema-browser rows.
	 */
	private boolean executable = true;
	// [0] data type, [1] max length, [2] allowed values, [3] default value, [4] nullable, [5] unique, [6] description
	private int[] modifiedValues = new int[7];

	protected AlterTableQuery(String tableName, String columnName, int operationType)
	{
		this.tableName = tableName;
		this.columnName = columnName;
		this.operationType = operationType;
	}

	public void validate() throws QueryConstructionException
	{
		if (tableName == null)
		{
			throw new QueryConstructionException("Table name is not set in the AlterTableQuery");
		}
		// Codes 3 and below need a column name, and 4 and above need a constraint name. In
		// DataAccess.alterTable, codes 1 to 3 add, modify and remove a column, and 4 to 11 handle
		// unique keys, foreign keys, the primary key and indexes.
		if (operationType <= 3 && columnName == null)
		{
			throw new QueryConstructionException("Column name is not set for the operation " + operationType + " on the table " + tableName);
		}
		if (operationType >= 4 && constraintName == null)
		{
			throw new QueryConstructionException("Constraint name is not set for the operation " + operationType + " on the table " + tableName);
		}
	}

	public String getTableName()
	{
		return tableName;
	}

	public String getColumnName()
	{
		return columnName;
	}

	public int getOperationType()
	{
		return operationType;
	}

	/**
	 * The live array is returned, so callers see later setter calls and can also change the flags.
	 */
	public int[] getModifiedValues()
	{
		return modifiedValues;
	}

	public String getConstraintName()
	{
		return constraintName;
	}

	public void setConstraintName(String constraintName)
	{
		this.constraintName = constraintName;
	}

	public String getDataType()
	{
		return dataType;
	}

	public void setDataType(String dataType)
	{
		this.dataType = dataType;
		modifiedValues[0] = 1;
	}

	public int getMaxLength()
	{
		return maxLength;
	}

	public void setMaxLength(int maxLength)
	{
		this.maxLength = maxLength;
		modifiedValues[1] = 1;
	}

	public AllowedValues getAllowedValues()
	{
		return allowedValues;
	}

	public void setAllowedValues(AllowedValues allowedValues)
	{
		this.allowedValues = allowedValues;
		modifiedValues[2] = 1;
	}

	public Object getDefaultValue()
	{
		return defaultValue;
	}

	public void setDefaultValue(Object defaultValue)
	{
		this.defaultValue = defaultValue;
		modifiedValues[3] = 1;
	}

	public boolean isNullable()
	{
		return nullable;
	}

	public void setNullable(boolean nullable)
	{
		this.nullable = nullable;
		modifiedValues[4] = 1;
	}

	public boolean isUnique()
	{
		return unique;
	}

	public void setUnique(boolean unique)
	{
		this.unique = unique;
		modifiedValues[5] = 1;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
		modifiedValues[6] = 1;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	/**
	 * This setter, and the setters for unique-value generation, foreign keys, the primary key,
	 * unique columns and indexes, only store their value and flag no modifiedValues slot.
	 */
	public void setDisplayName(String displayName)
	{
		this.displayName = displayName;
	}

	public UniqueValueGeneration getUniqueValueGeneration()
	{
		return uniqueValueGeneration;
	}

	public void setUniqueValueGeneration(UniqueValueGeneration uniqueValueGeneration)
	{
		this.uniqueValueGeneration = uniqueValueGeneration;
	}

	public String getFKMasterTableName()
	{
		return fkMasterTableName;
	}

	public void setFKMasterTableName(String fkMasterTableName)
	{
		this.fkMasterTableName = fkMasterTableName;
	}

	public List getFKLocalColumns()
	{
		return fkLocalColumns;
	}

	public void setFKLocalColumns(List fkLocalColumns)
	{
		this.fkLocalColumns = fkLocalColumns;
	}

	public List getFKReferenceColumns()
	{
		return fkReferenceColumns;
	}

	public void setFKReferenceColumns(List fkReferenceColumns)
	{
		this.fkReferenceColumns = fkReferenceColumns;
	}

	public int getFKConstraint()
	{
		return fkConstraint;
	}

	public void setFKConstraint(int fkConstraint)
	{
		// The int is passed as is to the ForeignKeyDefinition constructor in
		// DataAccess.alterTable.
		this.fkConstraint = fkConstraint;
	}

	public boolean isBidirectional()
	{
		return bidirectional;
	}

	public void setBidirectional(boolean bidirectional)
	{
		this.bidirectional = bidirectional;
	}

	public List getPKColumns()
	{
		return pkColumns;
	}

	public void setPKColumns(List pkColumns)
	{
		this.pkColumns = pkColumns;
	}

	public List getUniqueCols()
	{
		return uniqueCols;
	}

	public void setUniqueCols(List uniqueCols)
	{
		this.uniqueCols = uniqueCols;
	}

	public List getIndexColumns()
	{
		return indexColumns;
	}

	public void setIndexColumns(List indexColumns)
	{
		this.indexColumns = indexColumns;
	}

	public TableDefinition getTableDefinition()
	{
		return tableDefinition;
	}

	public void setTableDefinition(TableDefinition tableDefinition)
	{
		this.tableDefinition = tableDefinition;
	}

	public boolean isExecutable()
	{
		return executable;
	}

	public void setIsExecutable(boolean executable)
	{
		this.executable = executable;
	}

	public String toString()
	{
		// The column name is shown when set, otherwise the constraint name, for example
		// AlterTableQuery[4, Emp, UK_Emp].
		return "AlterTableQuery[" + operationType + ", " + tableName + ", " + (columnName != null ? columnName : constraintName) + "]";
	}
}
