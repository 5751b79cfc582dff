/*
 * Describes a foreign key from the slave table's fkColumns to the master table's fkRefColumns, two
 * parallel lists whose entry i forms one pair. The parser builds it from XML, and DBAdapter builds
 * it from database metadata. SQLGenerator writes it as a constraint clause and also uses it to
 * find joins.
 */
package com.adventnet.db.persistence.metadata;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.util.ArrayList;
import java.util.List;

public class ForeignKeyDefinition
{
	private String name;
	private String slaveTableName;
	private String masterTableName;
	// 0 restrict / no action, 1 cascade, 2 set null
	private int constraints;
	private boolean bidirectional;
	private String description;
	private List fkColumns;
	private List fkRefColumns;

	public ForeignKeyDefinition(String name, String slaveTableName, String masterTableName, List fkColumns, List fkRefColumns, int constraints)
	{
		this.name = name;
		this.slaveTableName = slaveTableName;
		this.masterTableName = masterTableName;
		// The lists are stored as given, which lets DBAdapter append columns after construction.
		this.fkColumns = fkColumns;
		this.fkRefColumns = fkRefColumns;
		this.constraints = constraints;
	}

	public String getName()
	{
		return name;
	}

	public String getSlaveTableName()
	{
		return slaveTableName;
	}

	public String getMasterTableName()
	{
		return masterTableName;
	}

	public int getConstraints()
	{
		return constraints;
	}

	public void setConstraints(int constraints)
	{
		this.constraints = constraints;
	}

	public boolean isBidirectional()
	{
		return bidirectional;
	}

	public void setBidirectional(boolean bidirectional)
	{
		this.bidirectional = bidirectional;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public List getFkColumns()
	{
		return fkColumns;
	}

	public List getFkRefColumns()
	{
		return fkRefColumns;
	}

	public List getForeignKeyColumns()
	{
		List fkColumnDefs = new ArrayList();
		// Both tables must be loaded through MetaDataUtil; a column name missing from its table
		// gives a null entry in the pair.
		TableDefinition slave = MetaDataUtil.getTableDefinitionByName(slaveTableName);
		TableDefinition master = MetaDataUtil.getTableDefinitionByName(masterTableName);
		for (int i = 0; i < fkColumns.size(); i++)
		{
			fkColumnDefs.add(new ForeignKeyColumnDefinition(slave.getColumnDefinitionByName((String) fkColumns.get(i)),
					master.getColumnDefinitionByName((String) fkRefColumns.get(i))));
		}
		return fkColumnDefs;
	}

	public String toString()
	{
		// Example: FK1 T[A] -> M[ID].
		return name + " " + slaveTableName + fkColumns + " -> " + masterTableName + fkRefColumns;
	}
}
