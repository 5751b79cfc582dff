/*
 * Binds a per-thread JDBC connection with auto-commit off: begin sets it, and commit or rollback
 * clears it. While it is set, RelationalAPI.getConnection hands it out, so the statements in
 * between share one transaction. Each begin must be matched by one commit or rollback on the same
 * thread.
 */
package com.adventnet.db.api;

import java.sql.Connection;
import java.sql.SQLException;

/** Binds one connection, with auto-commit off, to the thread between begin() and commit()/rollback(). */
public class TransactionManager
{
	private static ThreadLocal<Connection> transactionConnection = new ThreadLocal<Connection>();

	static Connection getTransactionConnection()
	{
		return transactionConnection.get();
	}

	public void begin() throws SQLException
	{
		Connection con = RelationalAPI.newConnection();
		con.setAutoCommit(false);
		transactionConnection.set(con);
	}

	public void commit() throws SQLException
	{
		end(true);
	}

	public void rollback() throws SQLException
	{
		end(false);
	}

	private void end(boolean commit) throws SQLException
	{
		Connection con = transactionConnection.get();
		// The binding is removed before committing, so the thread is unbound even if commit fails,
		// and finally closes the real connection; with no begin on this thread, con is null and
		// the calls below throw NullPointerException.
		transactionConnection.remove();
		try
		{
			if (commit)
			{
				con.commit();
			}
			else
			{
				con.rollback();
			}
		}
		finally
		{
			con.close();
		}
	}
}
