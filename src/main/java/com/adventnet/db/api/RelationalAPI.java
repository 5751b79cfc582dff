/*
 * Single entry point that runs SQL on MariaDB over JDBC. Connections come either from the thread's
 * open transaction held by TransactionManager or fresh from DriverManager. Statement text is built
 * through DBAdapter's SQLGenerator, and each params entry is bound to the ? at the same position.
 * A statement given a caller's connection runs on it and leaves it open; with none, execute takes
 * a connection and closes it afterwards.
 */
package com.adventnet.db.api;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RelationalAPI
{
	private static Logger logger = Logger.getLogger(RelationalAPI.class.getName());
	/**
	 * Created eagerly when the class loads; getInstance always returns this one object.
	 */
	private static RelationalAPI relationalAPI = new RelationalAPI();
	private DBAdapter dbAdapter = new DBAdapter();

	public static RelationalAPI getInstance()
	{
		return relationalAPI;
	}

	public DBAdapter getDBAdapter()
	{
		return dbAdapter;
	}

	/** The thread's transaction connection, whose close() leaves it open, or else a new connection. */
	public Connection getConnection() throws SQLException
	{
		Connection con = TransactionManager.getTransactionConnection();
		if (con == null)
		{
			return newConnection();
		}
		// The proxy ignores close, so code that closes its connection after each statement leaves
		// the transaction connection open for later statements and for TransactionManager to
		// commit; every other call is forwarded.
		return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class[]{Connection.class}, (proxy, method, args) ->
		{
			if (method.getName().equals("close"))
			{
				return null;
			}
			try
			{
				return method.invoke(con, args);
			}
			catch (InvocationTargetException e)
			{
				// Unwrapping makes callers see the driver's own SQLException rather than the
				// reflection wrapper.
				throw e.getCause();
			}
		});
	}

	static Connection newConnection() throws SQLException
	{
		// The URL, user and password come from the db.url, db.user and db.password system
		// properties, each with a built-in default.
		return DriverManager.getConnection(System.getProperty("db.url", "jdbc:mariadb://localhost:3306/backend?createDatabaseIfNotExist=true"),
				System.getProperty("db.user", "root"), System.getProperty("db.password", ""));
	}

	public void execute(String sql) throws SQLException
	{
		execute(sql, new ArrayList(), null);
	}

	/** Runs a statement with its parameters on the given connection, or on one taken for it; returns the update count. */
	public int execute(String sql, List params, Connection con) throws SQLException
	{
		// A connection is taken only when the caller gives none; inside a transaction it is the
		// proxy, so the close in finally leaves the transaction connection open.
		Connection taken = con == null ? getConnection() : null;
		try (PreparedStatement ps = (con == null ? taken : con).prepareStatement(sql))
		{
			logger.log(Level.INFO, "Going to execute :: [{0}] with {1}", new Object[]{sql, params});
			for (int i = 0; i < params.size(); i++)
			{
				// JDBC parameter positions start at 1, so params entry i binds to placeholder i+1.
				ps.setObject(i + 1, params.get(i));
			}
			return ps.executeUpdate();
		}
		finally
		{
			if (taken != null)
			{
				taken.close();
			}
		}
	}

	public DataSet executeQuery(SelectQuery query, Connection con) throws QueryConstructionException, SQLException
	{
		List params = new ArrayList();
		String sql = dbAdapter.getSQLGenerator().getSQLForSelect(query, params);
		logger.log(Level.FINE, "Going to execute :: [{0}] with {1}", new Object[]{sql, params});
		// The statement is not closed here, because the returned DataSet is built on its
		// ResultSet, and JDBC closes a ResultSet together with its statement.
		PreparedStatement ps = con.prepareStatement(sql);
		for (int i = 0; i < params.size(); i++)
		{
			ps.setObject(i + 1, params.get(i));
		}
		return new DataSet(ps.executeQuery());
	}

	public void createTable(TableDefinition td, Connection con) throws SQLException
	{
		execute(dbAdapter.getSQLGenerator().getSQLForCreateTable(td), new ArrayList(), con);
	}

	public void dropTable(String tableName, boolean ifExists, Connection con) throws SQLException
	{
		// With ifExists, a missing table is not an error.
		execute("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "`" + tableName + "`", new ArrayList(), con);
	}

	public void alterTable(AlterTableQuery atq) throws SQLException
	{
		// Takes no connection, so it runs inside the thread's transaction when one is open, and
		// otherwise on a connection of its own.
		execute(dbAdapter.getSQLGenerator().getSQLForAlterTable(atq));
	}
}
