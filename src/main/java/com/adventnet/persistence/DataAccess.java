/*
 * Static entry point for reading and writing rows and for table changes. Reads build a
 * SelectQuery, run it through RelationalAPI on a new connection and copy each result row into a
 * Row of the named table, returning a DataObject with cleared operation lists. Writes replay a
 * DataObject's recorded deletes, inserts and updates as SQL from the adapter's SQLGenerator, first
 * replacing UniqueValueHolder values with numbers generated for that call. Creating, dropping and
 * altering tables run the DDL first and then update MetaDataUtil and the schema-browser rows.
 */
package com.adventnet.persistence;

import com.adventnet.db.adapter.SQLGenerator;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.api.TransactionManager;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.internal.UniqueValueHolder;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Reads and writes rows and tables, keeping the schema browser and MetaDataUtil in step. */
public class DataAccess
{
	private static Logger logger = Logger.getLogger(DataAccess.class.getName());
	private static TransactionManager transactionManager = new TransactionManager();

	public static TransactionManager getTransactionManager()
	{
		return transactionManager;
	}

	public static DataObject get(String tableName, Criteria criteria) throws DataAccessException
	{
		SelectQuery query = new SelectQueryImpl(new Table(tableName));
		query.addSelectColumn(new Column(null, "*"));
		query.setCriteria(criteria);
		return get(query);
	}

	public static DataObject get(List tableNames, Criteria criteria) throws DataAccessException
	{
		// Rows of all the tables are merged into one object, tables in list order. The
		// clearOperations call afterwards drops the add records that addRow made, so a later
		// update does not insert these rows again.
		DataObject dobj = new WritableDataObject();
		for (Iterator it = tableNames.iterator(); it.hasNext();)
		{
			for (Iterator rows = get((String) it.next(), criteria).getRows(null); rows.hasNext();)
			{
				dobj.addRow((Row) rows.next());
			}
		}
		dobj.clearOperations();
		return dobj;
	}

	public static DataObject get(SelectQuery query) throws DataAccessException
	{
		String tableName = query.getTable().getTableName();
		DataObject dobj = new WritableDataObject();
		RelationalAPI relAPI = RelationalAPI.getInstance();
		// try-with-resources closes the connection on both success and failure.
		try (Connection con = relAPI.getConnection())
		{
			DataSet ds = relAPI.executeQuery(query, con);
			try
			{
				// One map is reused for all rows, keyed by column label, and every row overwrites
				// the labels of the result.
				Map values = new HashMap();
				while (ds.next())
				{
					for (int i = 1; i <= ds.getColumnCount(); i++)
					{
						values.put(ds.getColumnName(i), ds.getValue(i));
					}
					Row row = new Row(tableName);
					// The Row's own column list drives the copy: result columns the Row lacks are
					// dropped, and Row columns absent from the result are set to null.
					for (int i = 0; i < row.values.length; i++)
					{
						row.values[i] = values.get(row.columnNames.get(i));
					}
					dobj.addRow(row);
				}
			}
			finally
			{
				ds.close();
			}
		}
		catch (Exception e)
		{
			// Any failure, SQL or other, is wrapped with the table name, and the cause is kept.
			throw new DataAccessException("Unable to get the rows of the table [" + tableName + "] :: " + e.getMessage(), e);
		}
		// Clearing makes the fetched rows count as existing rows rather than as added ones.
		dobj.clearOperations();
		return dobj;
	}

	/** Inserts every row of the object, tables in the object's order. */
	public static void add(DataObject dobj) throws Exception
	{
		// One map serves the whole call, so generated numbers keep counting across all rows of
		// this object.
		Map generated = new HashMap();
		for (Iterator it = dobj.getRows(null); it.hasNext();)
		{
			insert((Row) it.next(), generated);
		}
		dobj.clearOperations();
	}

	/** Carries out the deletes, inserts and updates (by primary key) remembered by the object. */
	public static void update(DataObject dobj) throws Exception
	{
		SQLGenerator sqlGen = RelationalAPI.getInstance().getDBAdapter().getSQLGenerator();
		Map generated = new HashMap();
		// Deletes run first, in reverse of the order they were recorded. Inserts come next and
		// updates last. If a master row was deleted before its slave row, the slave row's DELETE
		// runs first.
		for (int i = dobj.deletedRows.size() - 1; i >= 0; i--)
		{
			Row row = dobj.deletedRows.get(i);
			execute(sqlGen.getSQLForDelete(row.tableName, getPKColumns(row)), getPKValues(row));
		}
		for (Row row : dobj.addedRows)
		{
			insert(row, generated);
		}
		for (Row row : dobj.updatedRows)
		{
			generateUniqueValues(row, generated);
			// All column values in Row order come first, then the primary-key values, matching the
			// column list and key list passed to getSQLForUpdate.
			List params = new ArrayList(Arrays.asList(row.values));
			params.addAll(getPKValues(row));
			execute(sqlGen.getSQLForUpdate(row.tableName, row.columnNames, getPKColumns(row)), params);
		}
		dobj.clearOperations();
	}

	public static void update(UpdateQuery query) throws Exception
	{
		List params = new ArrayList();
		// The generator fills params while it builds the SQL, and the filled list is then bound by
		// execute.
		execute(RelationalAPI.getInstance().getDBAdapter().getSQLGenerator().getSQLForUpdate(query, params), params);
	}

	public static int delete(Criteria criteria) throws Exception
	{
		List params = new ArrayList();
		return execute(RelationalAPI.getInstance().getDBAdapter().getSQLGenerator().getSQLForDelete(criteria, params), params);
	}

	private static int execute(String sql, List params) throws Exception
	{
		return RelationalAPI.getInstance().execute(sql, params, null);
	}

	private static void insert(Row row, Map generated) throws Exception
	{
		// Holders are replaced first, so the null check below sees the generated numbers.
		generateUniqueValues(row, generated);
		// the columns that the row holds no value for are left out, so that the DB applies their DEFAULT
		List columns = new ArrayList();
		List values = new ArrayList();
		for (int i = 0; i < row.values.length; i++)
		{
			if (row.values[i] != null)
			{
				columns.add(row.columnNames.get(i));
				values.add(row.values[i]);
			}
		}
		execute(RelationalAPI.getInstance().getDBAdapter().getSQLGenerator().getSQLForInsert(row.tableName, columns), values);
	}

	private static List getPKColumns(Row row)
	{
		// The table must be registered in MetaDataUtil and must have a primary key.
		return MetaDataUtil.getTableDefinitionByName(row.tableName).getPrimaryKey().getColumnList();
	}

	private static List getPKValues(Row row)
	{
		List values = new ArrayList();
		for (Iterator it = getPKColumns(row).iterator(); it.hasNext();)
		{
			values.add(row.get((String) it.next()));
		}
		return values;
	}

	/**
	 * Replaces each UniqueValueHolder of the row by the next value (MAX + 1, counting on within one call)
	 * of the column that its generator fills; the same holder always gets the same value.
	 */
	private static void generateUniqueValues(Row row, Map generated) throws Exception
	{
		for (int i = 0; i < row.values.length; i++)
		{
			if (!(row.values[i] instanceof UniqueValueHolder))
			{
				continue;
			}
			UniqueValueHolder holder = (UniqueValueHolder) row.values[i];
			Long value = (Long) generated.get(holder);
			if (value == null)
			{
				String column = null;
				// When several columns use the same generator, the last matching one in the column
				// list is used.
				for (Iterator it = MetaDataUtil.getTableDefinitionByName(holder.getTableName()).getColumnList().iterator(); it.hasNext();)
				{
					ColumnDefinition cd = (ColumnDefinition) it.next();
					if (cd.getUniqueValueGeneration() != null && cd.getUniqueValueGeneration().getGeneratorName().equals(holder.getGeneratorName()))
					{
						column = cd.getColumnName();
					}
				}
				// The counter for table.column is shared by all holders of that column in this
				// call. For example, with a column maximum of 41, the first holder gets 42, a
				// second holder gets 43, and the first holder again gets 42.
				String key = holder.getTableName() + "." + column;
				value = (Long) generated.get(key);
				if (value == null)
				{
					// The database maximum is read only for the first holder of a column in this
					// call. A null maximum, as on an empty table, starts at 0, so the first number
					// is 1.
					Object max = UpdateManagerUtil.getMaxValueInColumn("`" + holder.getTableName() + "`", "`" + column + "`");
					value = max == null ? 0L : ((Number) max).longValue();
				}
				value = value + 1;
				generated.put(key, value);
				generated.put(holder, value);
			}
			row.values[i] = value;
		}
	}

	public static void createTable(String moduleName, TableDefinition td) throws Exception
	{
		// The module is set before creation, because createTables registers the definition under
		// td.getModuleName().
		td.setModuleName(moduleName);
		createTables(Collections.singletonList(td));
	}

	/** Creates the tables (all DDL first), registers them in their modules, then writes their schema-browser rows. */
	public static void createTables(List tds) throws Exception
	{
		for (Iterator it = tds.iterator(); it.hasNext();)
		{
			TableDefinition td = (TableDefinition) it.next();
			// DDL runs one table at a time in list order. A failure stops the loop, leaving the
			// earlier tables created and registered but without schema-browser rows, which are
			// added only after the loop.
			RelationalAPI.getInstance().createTable(td, null);
			MetaDataUtil.addTableDefinition(td.getModuleName(), td);
			logger.log(Level.INFO, "Created the table :: [{0}] of the module [{1}]", new Object[]{td.getTableName(), td.getModuleName()});
		}
		SchemaBrowserUtil.addTables(tds);
	}

	public static void dropTable(String tableName) throws Exception
	{
		dropTable(tableName, false);
	}

	public static void dropTable(String tableName, boolean ifExists) throws Exception
	{
		// The DROP runs first. Then the TableDetails rows with that TABLE_NAME are deleted and the
		// definition is removed from every dictionary.
		RelationalAPI.getInstance().dropTable(tableName, ifExists, null);
		delete(new Criteria(new Column("TableDetails", "TABLE_NAME"), tableName, Criteria.EQUAL));
		MetaDataUtil.removeTableDefinition(tableName);
		logger.log(Level.INFO, "Dropped the table :: [{0}]", tableName);
	}

	/** Drops the module's tables, last first, and removes its data dictionary. */
	public static void dropTables(String moduleName) throws Exception
	{
		DataDictionary dd = MetaDataUtil.getDataDictionary(moduleName);
		if (dd == null)
		{
			logger.log(Level.INFO, "No tables to drop for the module :: [{0}]", moduleName);
			return;
		}
		// The list is copied because dropTable removes each definition from the dictionaries while
		// this loop runs. The reverse order drops later tables first.
		List tds = new ArrayList(dd.getTableDefinitions());
		for (int i = tds.size() - 1; i >= 0; i--)
		{
			dropTable(((TableDefinition) tds.get(i)).getTableName(), true);
		}
		MetaDataUtil.removeDataDictionaryConfiguration(moduleName);
	}

	/** Runs the alteration when it is executable, then brings the table definition and its schema-browser rows up to date. */
	public static void alterTable(AlterTableQuery atq, boolean validate) throws Exception
	{
		if (validate)
		{
			DataModelUpdateUtil.validateAlterTableQuery(atq);
		}
		// A query that is not executable still changes the definition and the schema-browser rows
		// below.
		if (atq.isExecutable())
		{
			RelationalAPI.getInstance().alterTable(atq);
		}
		// The table must be registered, since every case uses td. A code outside 1 to 11 changes
		// nothing but still rewrites the schema-browser rows.
		TableDefinition td = MetaDataUtil.getTableDefinitionByName(atq.getTableName());
		String name = atq.getConstraintName();
		switch (atq.getOperationType())
		{
		case 1:
			// Code 1 adds a column. Unique and display name are copied only here, not on modify
			// (code 2).
			ColumnDefinition cd = new ColumnDefinition();
			cd.setTableName(atq.getTableName());
			cd.setColumnName(atq.getColumnName());
			cd.setDisplayName(atq.getDisplayName());
			cd.setUnique(atq.isUnique());
			setColumnAttributes(atq, cd);
			td.addColumnDefinition(cd);
			break;
		case 2:
			// Code 2 overwrites all seven attributes from the query, flagged in modifiedValues or
			// not, so an attribute never set on the query takes the query's default, for example
			// nullable true.
			setColumnAttributes(atq, td.getColumnDefinitionByName(atq.getColumnName()));
			break;
		case 3:
			td.removeColumnDefinition(atq.getColumnName());
			break;
		case 4:
			td.addUniqueKey(new UniqueKeyDefinition(name, atq.getUniqueCols()));
			break;
		case 5:
			td.removeUniqueKey(name);
			break;
		case 6:
			// The new key has this table as its slave and atq's master table as its master.
			ForeignKeyDefinition fk = new ForeignKeyDefinition(name, atq.getTableName(), atq.getFKMasterTableName(), atq.getFKLocalColumns(),
					atq.getFKReferenceColumns(), atq.getFKConstraint());
			fk.setBidirectional(atq.isBidirectional());
			td.addForeignKey(fk);
			break;
		case 7:
			td.removeForeignKey(name);
			break;
		case 8:
			// Code 8 drops the primary key and code 9 sets a new one. modifyPrimaryKey runs them
			// in that order.
			td.setPrimaryKey(null);
			break;
		case 9:
			td.setPrimaryKey(new PrimaryKeyDefinition(name, atq.getPKColumns()));
			break;
		case 10:
			td.addIndex(new IndexDefinition(name, atq.getIndexColumns()));
			break;
		case 11:
			td.removeIndex(name);
			break;
		}
		SchemaBrowserUtil.updateTable(td);
	}

	private static void setColumnAttributes(AlterTableQuery atq, ColumnDefinition cd)
	{
		cd.setDataType(atq.getDataType());
		cd.setMaxLength(atq.getMaxLength());
		cd.setNullable(atq.isNullable());
		cd.setDefaultValue(atq.getDefaultValue());
		cd.setDescription(atq.getDescription());
		cd.setAllowedValues(atq.getAllowedValues());
		cd.setUniqueValueGeneration(atq.getUniqueValueGeneration());
	}

	public static void modifyPrimaryKey(String tableName, String[] columns) throws Exception
	{
		// The current key's name is read before the drop so that the new key reuses it. The array
		// is copied into a modifiable list, for example {A, B} becomes the new key columns, and
		// neither step validates.
		String pkName = MetaDataUtil.getTableDefinitionByName(tableName).getPrimaryKey().getName();
		alterTable(new AlterTableQueryImpl(tableName, 8), false);
		AlterTableQuery atq = new AlterTableQueryImpl(tableName, 9);
		atq.setConstraintName(pkName);
		atq.setPKColumns(new ArrayList(Arrays.asList(columns)));
		alterTable(atq, false);
	}
}
