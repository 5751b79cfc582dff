/*
 * Keeps an in-memory copy of the three schema-browser tables and moves table definitions between
 * those rows and MetaDataUtil. init loads the copy, loadAllModuleDD rebuilds definitions from it,
 * and addTables and updateTable write definitions back through DataAccess. Both writers go through
 * addColumnAndConstraintRows, so they produce the same row layout. Every kind of constraint shares
 * ConstraintDefinition, told apart by CONSTRAINT_TYPE, and column lists are stored as comma-joined
 * strings.
 */
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.UniqueValueGeneration;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/** The schema browser: the rows of TableDetails, ColumnDetails and ConstraintDefinition describe every table. */
public class SchemaBrowserUtil
{
	private static Logger logger = Logger.getLogger(SchemaBrowserUtil.class.getName());
	/**
	 * Holds the cached schema-browser rows. It is null until init runs and is replaced as a whole
	 * by each init. addTables and updateTable write only to the database, so this cache lags
	 * behind them until init runs again.
	 */
	private static DataObject sbDO = null;
	private static boolean ready = false;

	public static void init() throws Exception
	{
		DataObject dataObject = new WritableDataObject();
		// Each pair is a table and the column its rows are sorted by, ascending.
		String[][] tablesAndOrder = {{"TableDetails", "TABLE_ORDER"}, {"ColumnDetails", "COLUMN_ID"}, {"ConstraintDefinition", "CONSTRAINT_ID"}};
		for (String[] tableAndOrder : tablesAndOrder)
		{
			SelectQuery query = new SelectQueryImpl(new Table(tableAndOrder[0]));
			query.addSelectColumn(new Column(null, "*"));
			query.addSortColumn(new SortColumn(tableAndOrder[0], tableAndOrder[1], true));
			for (Iterator it = DataAccess.get(query).getRows(null); it.hasNext();)
			{
				dataObject.addRow((Row) it.next());
			}
		}
		dataObject.clearOperations();
		// Set only after all three tables have loaded, so a failing query leaves the previous
		// cache, or null, in place.
		sbDO = dataObject;
	}

	public static DataObject getSBDO()
	{
		return sbDO;
	}

	public static void setReady(boolean isReady)
	{
		ready = isReady;
	}

	/** Rebuilds, in TABLE_ORDER, the definition of every schema-browser table not yet registered, and registers it in its module. */
	public static void loadAllModuleDD() throws Exception
	{
		// Loads the cache on first use; later calls reuse it even if the tables have changed
		// since.
		if (sbDO == null)
		{
			init();
		}
		for (Iterator it = sbDO.getRows("TableDetails"); it.hasNext();)
		{
			Row tableRow = (Row) it.next();
			String tableName = (String) tableRow.get("TABLE_NAME");
			// Already registered tables are skipped, so a second call registers nothing new unless
			// init has reloaded the cache in between.
			if (MetaDataUtil.getTableDefinitionByName(tableName) != null)
			{
				continue;
			}
			TableDefinition td = new TableDefinition(tableName);
			td.setModuleName((String) tableRow.get("MODULENAME"));
			Object tableID = tableRow.get("TABLE_ID");
			// Columns and constraints are picked from the cached rows by the table's TABLE_ID, not
			// by its name.
			for (Iterator cols = sbDO.getRows("ColumnDetails", new Criteria(new Column("ColumnDetails", "TABLE_ID"), tableID, Criteria.EQUAL)); cols.hasNext();)
			{
				Row row = (Row) cols.next();
				ColumnDefinition cd = new ColumnDefinition();
				cd.setTableName(tableName);
				cd.setColumnName((String) row.get("COLUMN_NAME"));
				cd.setDataType((String) row.get("DATA_TYPE"));
				// Boolean.TRUE.equals turns null into false, the same as false.
				cd.setNullable(Boolean.TRUE.equals(row.get("NULLABLE")));
				cd.setUnique(Boolean.TRUE.equals(row.get("ISUNIQUE")));
				cd.setDefaultValue(row.get("DEFAULT_VALUE"));
				cd.setDescription((String) row.get("DESCRIPTION"));
				cd.setDisplayName((String) row.get("DISPLAY_NAME"));
				cd.setMaxLength(((Number) row.get("MAX_SIZE")).intValue());
				if (row.get("GENERATOR_NAME") != null)
				{
					cd.setUniqueValueGeneration(new UniqueValueGeneration((String) row.get("GENERATOR_NAME")));
				}
				td.addColumnDefinition(cd);
			}
			for (Iterator cons = sbDO.getRows("ConstraintDefinition", new Criteria(new Column("ConstraintDefinition", "TABLE_ID"), tableID, Criteria.EQUAL)); cons.hasNext();)
			{
				Row row = (Row) cons.next();
				String name = (String) row.get("CONSTRAINT_NAME");
				String type = (String) row.get("CONSTRAINT_TYPE");
				// COLUMNS holds the names joined by commas, as addConstraintRow writes them: "A,B"
				// splits back to [A, B], wrapped in an ArrayList so that the list can be changed.
				List columns = new ArrayList(Arrays.asList(((String) row.get("COLUMNS")).split(",")));
				if (type.equals("PK"))
				{
					td.setPrimaryKey(new PrimaryKeyDefinition(name, columns));
				}
				else if (type.equals("UK"))
				{
					td.addUniqueKey(new UniqueKeyDefinition(name, columns));
				}
				else if (type.equals("IDX"))
				{
					td.addIndex(new IndexDefinition(name, columns));
				}
				else
				{
					// Any type other than PK, UK and IDX is read as a foreign key, which takes its
					// referenced columns from REFERENCE_COLUMNS in the same comma-joined form.
					ForeignKeyDefinition fk = new ForeignKeyDefinition(name, tableName, (String) row.get("REFERENCE_TABLE"), columns,
							new ArrayList(Arrays.asList(((String) row.get("REFERENCE_COLUMNS")).split(","))), ((Number) row.get("FK_CONSTRAINT")).intValue());
					fk.setBidirectional(Boolean.TRUE.equals(row.get("BIDIRECTIONAL")));
					fk.setDescription((String) row.get("DESCRIPTION"));
					td.addForeignKey(fk);
				}
			}
			MetaDataUtil.addTableDefinition(td.getModuleName(), td);
			logger.log(Level.INFO, "Loaded the table :: [{0}] of the module [{1}]", new Object[]{tableName, td.getModuleName()});
		}
	}

	/**
	 * For each Personality row, a table PERSONALITYNAME_PIDX with the dominant table's primary-key columns and an FK to it;
	 * the tables, in the personality's module, are returned for DataAccess.createTables.
	 */
	public static List updateSBWithPCData(DataObject persDO) throws Exception
	{
		List tds = new ArrayList();
		for (Iterator it = persDO.getRows("Personality"); it.hasNext();)
		{
			Row personality = (Row) it.next();
			// One DominantTableConfig row is read per personality, matched by PERSONALITYID within
			// persDO.
			Row dominant = persDO.getRow("DominantTableConfig", new Criteria(new Column("DominantTableConfig", "PERSONALITYID"), personality.get("PERSONALITYID"), Criteria.EQUAL));
			// The dominant table's name is looked up in the database, not in the sbDO cache, so
			// that table must already have a TableDetails row there.
			String dominantTable = (String) DataAccess.get("TableDetails", new Criteria(new Column("TableDetails", "TABLE_ID"), dominant.get("DOMINANTTABLEID"), Criteria.EQUAL))
					.getRow("TableDetails").get("TABLE_NAME");
			TableDefinition dominantTD = MetaDataUtil.getTableDefinitionByName(dominantTable);
			List pkColumns = dominantTD.getPrimaryKey().getColumnList();
			// For a personality named Emp, the table is Emp_PIDX, its key is Emp_PIDX_PK and its
			// foreign key is Emp_PIDX_FK.
			TableDefinition td = new TableDefinition(personality.get("PERSONALITYNAME") + "_PIDX");
			td.setModuleName((String) personality.get("MODULENAME"));
			for (Iterator cols = pkColumns.iterator(); cols.hasNext();)
			{
				ColumnDefinition dominantCD = dominantTD.getColumnDefinitionByName((String) cols.next());
				ColumnDefinition cd = new ColumnDefinition();
				cd.setTableName(td.getTableName());
				cd.setColumnName(dominantCD.getColumnName());
				cd.setDataType(dominantCD.getDataType());
				cd.setMaxLength(dominantCD.getMaxLength());
				// The copied columns form the new table's primary key, so they are made
				// non-nullable whatever the dominant column allowed; only name, type and length
				// are copied.
				cd.setNullable(false);
				td.addColumnDefinition(cd);
			}
			td.setPrimaryKey(new PrimaryKeyDefinition(td.getTableName() + "_PK", new ArrayList(pkColumns)));
			// The local and the referenced columns are both the dominant table's key columns, so
			// each row points at the dominant row with the same key values.
			td.addForeignKey(new ForeignKeyDefinition(td.getTableName() + "_FK", td.getTableName(), dominantTable, new ArrayList(pkColumns), new ArrayList(pkColumns), 1));
			tds.add(td);
		}
		return tds;
	}

	/** Writes the TableDetails, ColumnDetails and ConstraintDefinition rows of new tables. */
	static void addTables(List tds) throws Exception
	{
		DataObject dobj = new WritableDataObject();
		for (Iterator it = tds.iterator(); it.hasNext();)
		{
			TableDefinition td = (TableDefinition) it.next();
			// Row starts TABLE_ID as a UniqueValueHolder when that column's value is generated;
			// passing tableRow.get("TABLE_ID") then gives every child row that same object as its
			// TABLE_ID.
			Row tableRow = new Row("TableDetails");
			tableRow.set("TABLE_NAME", td.getTableName());
			tableRow.set("MODULENAME", td.getModuleName());
			dobj.addRow(tableRow);
			addColumnAndConstraintRows(dobj, td, tableRow.get("TABLE_ID"));
		}
		DataAccess.add(dobj);
		// Runs after the insert, so the new rows exist. Each row still lacking a TABLE_ORDER gets
		// ten times its TABLE_ID: for example, TABLE_ID 7 gets TABLE_ORDER 70. Rows that already
		// have an order keep it.
		RelationalAPI.getInstance().execute("UPDATE `TableDetails` SET `TABLE_ORDER` = `TABLE_ID` * 10 WHERE `TABLE_ORDER` IS NULL");
	}

	/** Rewrites the ColumnDetails and ConstraintDefinition rows of an altered table. */
	static void updateTable(TableDefinition td) throws Exception
	{
		// The id comes from the database through SBCache, and the TableDetails row itself is left
		// as it is.
		Object tableID = SBCache.getTableID(td.getTableName());
		// Every column and constraint row of the table is deleted before the new ones are built,
		// so anything dropped from the definition disappears.
		DataAccess.delete(new Criteria(new Column("ColumnDetails", "TABLE_ID"), tableID, Criteria.EQUAL));
		DataAccess.delete(new Criteria(new Column("ConstraintDefinition", "TABLE_ID"), tableID, Criteria.EQUAL));
		DataObject dobj = new WritableDataObject();
		addColumnAndConstraintRows(dobj, td, tableID);
		DataAccess.add(dobj);
	}

	private static void addColumnAndConstraintRows(DataObject dobj, TableDefinition td, Object tableID)
	{
		for (Iterator it = td.getColumnList().iterator(); it.hasNext();)
		{
			ColumnDefinition cd = (ColumnDefinition) it.next();
			Row row = new Row("ColumnDetails");
			row.set("TABLE_ID", tableID);
			row.set("COLUMN_NAME", cd.getColumnName());
			row.set("DATA_TYPE", cd.getDataType());
			row.set("NULLABLE", cd.isNullable());
			row.set("ISUNIQUE", cd.isUnique());
			// Defaults are stored as text: 0 becomes "0", and null stays null.
			row.set("DEFAULT_VALUE", cd.getDefaultValue() == null ? null : String.valueOf(cd.getDefaultValue()));
			row.set("DESCRIPTION", cd.getDescription());
			row.set("DISPLAY_NAME", cd.getDisplayName());
			row.set("MAX_SIZE", cd.getMaxLength());
			row.set("GENERATOR_NAME", cd.getUniqueValueGeneration() == null ? null : cd.getUniqueValueGeneration().getGeneratorName());
			dobj.addRow(row);
		}
		if (td.getPrimaryKey() != null)
		{
			// Constraint rows are built in this order: primary key, foreign keys, unique keys,
			// indexes; a table without a primary key gets no PK row.
			addConstraintRow(dobj, tableID, td.getPrimaryKey().getName(), "PK", td.getPrimaryKey().getColumnList());
		}
		for (Iterator it = td.getForeignKeyList().iterator(); it.hasNext();)
		{
			ForeignKeyDefinition fk = (ForeignKeyDefinition) it.next();
			Row row = addConstraintRow(dobj, tableID, fk.getName(), "FK", fk.getFkColumns());
			row.set("REFERENCE_TABLE", fk.getMasterTableName());
			// Referenced columns use the same comma-joined form as COLUMNS: [ID, NAME] becomes
			// "ID,NAME", which loadAllModuleDD splits back.
			row.set("REFERENCE_COLUMNS", String.join(",", (List<String>) fk.getFkRefColumns()));
			row.set("FK_CONSTRAINT", fk.getConstraints());
			row.set("BIDIRECTIONAL", fk.isBidirectional());
			row.set("DESCRIPTION", fk.getDescription());
		}
		for (Iterator it = td.getUniqueKeys().iterator(); it.hasNext();)
		{
			UniqueKeyDefinition uk = (UniqueKeyDefinition) it.next();
			addConstraintRow(dobj, tableID, uk.getName(), "UK", uk.getColumns());
		}
		for (Iterator it = td.getIndexes().iterator(); it.hasNext();)
		{
			IndexDefinition idx = (IndexDefinition) it.next();
			addConstraintRow(dobj, tableID, idx.getName(), "IDX", idx.getColumns());
		}
	}

	/**
	 * Returns the added row so that the foreign-key branch can set its extra columns on it.
	 */
	private static Row addConstraintRow(DataObject dobj, Object tableID, String name, String type, List columns)
	{
		Row row = new Row("ConstraintDefinition");
		row.set("TABLE_ID", tableID);
		row.set("CONSTRAINT_NAME", name);
		row.set("CONSTRAINT_TYPE", type);
		row.set("COLUMNS", String.join(",", (List<String>) columns));
		dobj.addRow(row);
		return row;
	}
}
