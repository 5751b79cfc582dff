/*
 * Pairs a foreign key's local column with the column it references;
 * ForeignKeyDefinition.getForeignKeyColumns builds these pairs from the loaded table metadata.
 */
package com.adventnet.db.persistence.metadata;

public class ForeignKeyColumnDefinition
{
	private ColumnDefinition localColumnDefinition;
	private ColumnDefinition referencedColumnDefinition;

	public ForeignKeyColumnDefinition(ColumnDefinition localColumnDefinition, ColumnDefinition referencedColumnDefinition)
	{
		this.localColumnDefinition = localColumnDefinition;
		this.referencedColumnDefinition = referencedColumnDefinition;
	}

	public ColumnDefinition getLocalColumnDefinition()
	{
		return localColumnDefinition;
	}

	public ColumnDefinition getReferencedColumnDefinition()
	{
		return referencedColumnDefinition;
	}
}
