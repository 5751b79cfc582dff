/*
 * Each look-up queries the database through DataAccess, with an equality criterion on the name
 * column, and reads the id column of the row found.
 */
package com.adventnet.persistence;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;

/** Look-ups of ids in the schema-browser tables; null when absent. */
public class SBCache
{
	public static Object getTableID(String tableName) throws DataAccessException
	{
		Row row = DataAccess.get("TableDetails", new Criteria(new Column("TableDetails", "TABLE_NAME"), tableName, Criteria.EQUAL)).getRow("TableDetails");
		return row == null ? null : row.get("TABLE_ID");
	}

	public static Object getConstraintID(String constraintName) throws DataAccessException
	{
		Row row = DataAccess.get("ConstraintDefinition", new Criteria(new Column("ConstraintDefinition", "CONSTRAINT_NAME"), constraintName, Criteria.EQUAL)).getRow("ConstraintDefinition");
		return row == null ? null : row.get("CONSTRAINT_ID");
	}
}
