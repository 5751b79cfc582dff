/*
 * Offers a pre, a post and an exception hook for each of four schema operations: alter table,
 * create table, drop table and primary-key change.
 */
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.AlterTableQuery;

/** The listener of data-dictionary changes: goes on with every change and rethrows every error. Configured listeners extend it. */
public class PrePostDDChange
{
	/**
	 * Every pre hook here returns true and every post hook does nothing, so a subclass overrides
	 * only the hooks it needs.
	 */
	public boolean preInvokeForAlterTable(AlterTableQuery atq) throws Exception
	{
		return true;
	}

	public void postInvokeForAlterTable(AlterTableQuery atq) throws Exception
	{
	}

	public void handleExceptionForAlterTable(AlterTableQuery atq, Exception e) throws Exception
	{
		// Rethrows the given exception itself, so by default a failure reaches the caller
		// unchanged; the other handleException methods do the same.
		throw e;
	}

	public boolean preInvokeForCreateTable(TableDefinition td) throws Exception
	{
		return true;
	}

	public void postInvokeForCreateTable(TableDefinition td) throws Exception
	{
	}

	public void handleExceptionForCreateTable(TableDefinition td, Exception e) throws Exception
	{
		throw e;
	}

	public boolean preInvokeForDropTable(TableDefinition td) throws Exception
	{
		return true;
	}

	public void postInvokeForDropTable(TableDefinition td) throws Exception
	{
	}

	public void handleExceptionForDropTable(TableDefinition td, Exception e) throws Exception
	{
		throw e;
	}

	public boolean preInvokeForModifyPK(String tableName, String[] pkColumns) throws Exception
	{
		return true;
	}

	public void postInvokeForModifyPK(String tableName, String[] pkColumns) throws Exception
	{
	}

	public void handleExceptionForModifyPK(String tableName, String[] pkColumns, Exception e) throws Exception
	{
		throw e;
	}
}
