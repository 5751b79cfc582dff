/*
 * Wraps a JDBC ResultSet, giving the column count, labels and values by 1-based index.
 */
package com.adventnet.ds.query;

import java.sql.ResultSet;
import java.sql.SQLException;

public class DataSet
{
	private ResultSet resultSet;

	public DataSet(ResultSet resultSet)
	{
		this.resultSet = resultSet;
	}

	public int getColumnCount() throws SQLException
	{
		return resultSet.getMetaData().getColumnCount();
	}

	public String getColumnName(int index) throws SQLException
	{
		// The label is returned, so a column alias in the SQL is what callers see.
		return resultSet.getMetaData().getColumnLabel(index);
	}

	public boolean next() throws SQLException
	{
		return resultSet.next();
	}

	public Object getValue(int index) throws SQLException
	{
		return resultSet.getObject(index);
	}

	public void close() throws SQLException
	{
		// Closing the statement also closes the result set it produced, as JDBC requires.
		resultSet.getStatement().close();
	}
}
