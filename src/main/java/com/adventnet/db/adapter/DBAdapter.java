/*
 * Reads index and foreign key definitions back from a live database through JDBC DatabaseMetaData,
 * and holds the SQLGenerator that writes SQL text. Each reader receives one result row per column
 * and folds the rows into one definition per name. It keys them in a LinkedHashMap, so the
 * returned list keeps the order in which the driver reports them.
 */
package com.adventnet.db.adapter;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DBAdapter
{
	/**
	 * One generator per adapter; RelationalAPI reaches it through getSQLGenerator for the create,
	 * alter and select statements it runs.
	 */
	private SQLGenerator sqlGenerator = new SQLGenerator();

	public SQLGenerator getSQLGenerator()
	{
		return sqlGenerator;
	}

	/** The non-unique indexes that the database has on the table. */
	public List getIndexes(Connection con, String tableName) throws SQLException
	{
		Map<String, IndexDefinition> indexes = new LinkedHashMap<String, IndexDefinition>();
		// With unique set to false the driver reports unique indexes as well, so the NON_UNIQUE
		// check below is what keeps unique ones, such as the primary key, out of the result.
		try (ResultSet rs = con.getMetaData().getIndexInfo(con.getCatalog(), null, tableName, false, false))
		{
			while (rs.next())
			{
				if (rs.getBoolean("NON_UNIQUE"))
				{
					String name = rs.getString("INDEX_NAME");
					// A two-column index arrives as two rows with the same INDEX_NAME: the first
					// row creates the definition and every row appends its column, giving one
					// entry idx with columns [A, B] in the order the rows arrive.
					indexes.computeIfAbsent(name, n -> new IndexDefinition(n, new ArrayList())).getColumns().add(rs.getString("COLUMN_NAME"));
				}
			}
		}
		return new ArrayList(indexes.values());
	}

	/** The foreign keys that the database has on the table, each with all its columns. */
	public List getForeignKeys(Connection con, String tableName) throws SQLException
	{
		Map<String, ForeignKeyDefinition> fks = new LinkedHashMap<String, ForeignKeyDefinition>();
		try (ResultSet rs = con.getMetaData().getImportedKeys(con.getCatalog(), null, tableName))
		{
			while (rs.next())
			{
				ForeignKeyDefinition fk = fks.get(rs.getString("FK_NAME"));
				if (fk == null)
				{
					// The delete rule is read only on the first row of each key, since every row
					// of one key shares it; cascade maps to 1, set null to 2, and any other rule
					// to 0.
					int rule = rs.getInt("DELETE_RULE");
					fk = new ForeignKeyDefinition(rs.getString("FK_NAME"), tableName, rs.getString("PKTABLE_NAME"), new ArrayList(), new ArrayList(),
							rule == DatabaseMetaData.importedKeyCascade ? 1 : rule == DatabaseMetaData.importedKeySetNull ? 2 : 0);
					fks.put(fk.getName(), fk);
				}
				// Local and referenced columns are appended in step, so entry i of both lists
				// forms one column pair.
				fk.getFkColumns().add(rs.getString("FKCOLUMN_NAME"));
				fk.getFkRefColumns().add(rs.getString("PKCOLUMN_NAME"));
			}
		}
		return new ArrayList(fks.values());
	}
}
