/*
 * Compares a new data dictionary with the one already loaded and turns the differences into queued
 * schema changes, then applies them in a fixed order. generateChangesForDD walks both dictionaries
 * table by table. generateChangesForTD fills two arrays of lists indexed by the change-type
 * constants: one holds forward changes and the other holds the changes that would undo them.
 * applyDDChanges later drains the forward array stage by stage through executeAlterTableQueries,
 * createTables, dropTables and modifyPrimaryKey, and a PrePostDDChange listener can veto, observe
 * or handle each step. With syncMetaData set, index and foreign-key changes are computed against
 * what the live database reports instead, and mismatched constraints are dropped at once. Static
 * maps hold per-run state: registered handlers and changes per dictionary, table-name case
 * mappings, and data-source table lists.
 */
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.AllowedValues;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.MetaDataAccess;
import com.adventnet.db.persistence.metadata.MetaDataEntityResolver;
import com.adventnet.db.persistence.metadata.MetaDataErrorHandler;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.UniqueValueGeneration;
import com.adventnet.db.persistence.metadata.parser.DataDictionaryParser;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.adapter.mds.DBThreadLocal;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.personality.PersonalityConfigurationUtil;

import java.io.File;
import java.net.URL;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class DataModelUpdateUtil
{
	/**
	 * Slot indexes into the changes and revertChanges arrays; TOTAL_DD_CHANGE_TYPES is the length
	 * both arrays are created with. Most slots hold AlterTableQuery objects. CREATE_TABLE holds
	 * TableDefinition entries (or URL entries, which createTables accepts), DROP_TABLE holds
	 * table-name Strings, and MOD_PK holds Object[]{tableName, String[] columns} pairs, so each
	 * consumer casts according to its slot. A new change type needs its own index below the total
	 * and a raised total.
	 */
	public static final int ADD_COLUMN     =  0;
	public static final int DELETE_FK      =  1;
	public static final int DELETE_UK      =  2;
	public static final int DELETE_IDX     =  3;
	public static final int DELETE_PK      =  4;
	public static final int ADD_PK         =  5;
	public static final int MOD_PK         =  6;
	public static final int MODIFY_COLUMN  =  7;
	public static final int ADD_IDX        =  8;
	public static final int ADD_UK         =  9;
	public static final int CREATE_TABLE   = 10;
	public static final int ADD_FK         = 11;
	public static final int DROP_TABLE     = 12;
	public static final int DELETE_COLUMN  = 13;
	public static final int TOTAL_DD_CHANGE_TYPES = 14;

	private static boolean changesGenerated = false;
	/**
	 * Per-run registry filled only through setDDChanges and keyed by data-dictionary name: the
	 * changes array, the new dictionary and the DDUpdator handler. ddFileNameVsddName lets callers
	 * that only know the file name reach these entries in two lookups, as getHandlerForDD does.
	 */
	private static HashMap ddNameVsChanges = new HashMap(2);
	private static HashMap ddNameVsNewDD = new HashMap(2);
	private static HashMap ddNameVsHandler = new HashMap(2);
	private static HashMap ddFileNameVsddName = new HashMap(2);

	private static Logger logger = Logger.getLogger(DataModelUpdateUtil.class.getName());

	/**
	 * Selects the diff mode used by generateChangesForTD and applyDDChanges. When true, only
	 * indexes and foreign keys are compared, and against the live database; applyDDChanges then
	 * passes no revert lists. When false, unique keys, indexes, primary key, foreign keys and
	 * columns are compared between definitions, and revert changes are recorded.
	 */
	public static boolean syncMetaData = false;
	/**
	 * Filled by fillTableNameVsActualNameMap with each stored TableDetails name under its
	 * lower-case, upper-case and exact spellings. A master table name the database reports in any
	 * of those cases then resolves to the stored name in fetchFKDefsFromDB. For example,
	 * ConstituentTable is reachable as constituenttable, CONSTITUENTTABLE and ConstituentTable;
	 * any other mixed-case spelling gives null.
	 */
	private static Map<String, String> tableNameVsActualName = new HashMap<String, String>();
	/**
	 * Set on the first executeQuery call and reused afterwards.
	 */
	private static RelationalAPI relAPI = null;
	/**
	 * Consulted first by fetchIdxDefsFromDB and fetchFKDefsFromDB; when a table has an entry here,
	 * the database is not queried for it.
	 */
	public static Map<String, IdxDefFromDB> tableNameVsIdxDefsFromDB = new HashMap<String, IdxDefFromDB>();
	public static Map<String, FKDefFromDB> tableNameVsFKDefsFromDB = new HashMap<String, FKDefFromDB>();
	/**
	 * Per-table text produced by printTableStructure, so each table's structure is read from the
	 * database only once per run.
	 */
	private static Map<String, String> printTableStructures = new HashMap<String, String>();

	/**
	 * Names of the DataSource rows other than default, loaded on the first getAllDataSources call
	 * and kept afterwards; null means not yet loaded.
	 */
	private static List dataSources = null;
	/**
	 * Maps a data-source name to the list of table names it holds; a "*" in a list means all
	 * tables. executeQueryInAllDS reads it to decide where a query runs, and getTables falls back
	 * to the key "*" when a data source has no entry of its own.
	 */
	private static HashMap dataSourceVsTables = new HashMap();

	/**
	 * Parses one data-dictionary XML into a DataDictionary: a validating DOM parse followed by
	 * DataDictionaryParser. For a URL whose file part ends with dd-files.xml it returns null
	 * without reading anything, so callers that dereference the result must not pass such a URL.
	 */
	public static DataDictionary getDataDictionary(URL url) throws Exception
	{
		DataDictionary dataDictionary = null;
		DataDictionaryParser parser = null;
		Document doc = null;
		String fileName = url.getFile();
		if( ! fileName.endsWith("dd-files.xml") )
		{
			// Opening and closing the stream first makes an unreachable URL fail with its I/O
			// error before any parser is built.
			url.openStream().close();
			doc = getDocumentForDD(url);
			parser = new DataDictionaryParser( doc, url.toString() );
			parser.parseDocument();
			dataDictionary = parser.getDataDictionary();
		}
		return dataDictionary;
	}

	/**
	 * Loads each given dictionary into MetaDataUtil in array order, with the second argument
	 * false. The tier-type system property is set to BE only when nothing has set it yet, so an
	 * explicit setting wins.
	 */
	public static void initializePersistenceWithDDs(URL[] urls) throws Exception
	{
		if(System.getProperty("tier-type") == null)
		{
			System.setProperty("tier-type", "BE");
		}
		for(int i=0; i<urls.length; i++)
		{
			MetaDataUtil.loadDataDictionary(urls[i],false);
		}
	}

	/**
	 * Reads every TABLE_NAME from TableDetails into tableNameVsActualName. It does nothing unless
	 * syncMetaData is already true, so that flag must be set before the call, and
	 * fetchFKDefsFromDB depends on this map being filled first. The result set, statement and
	 * connection are closed in reverse order of opening, even when the query fails.
	 */
	public static void fillTableNameVsActualNameMap() throws Exception
	{
		if ( ! syncMetaData )
		{
			logger.log(Level.INFO, "fillTableNameVsActualNameMap does not do its work, since this invocation is not for synching the MetaData");
			return;
		}
		logger.log(Level.INFO, "Going to fillTableNameVsActualNameMap");
		Connection con = null;
		Statement st = null;
		ResultSet rs = null;
		try
		{
			con = RelationalAPI.getInstance().getConnection();
			st = con.createStatement();
			rs = st.executeQuery("SELECT TABLE_NAME FROM TableDetails");
			logger.log(Level.INFO, "Going to fillTableNameVsActualNameMap :: ");
			while (rs.next())
			{
				String tableName = rs.getString(1);
				// Three keys per table. When a later table's lower- or upper-case form collides
				// with an earlier table's, the later table overwrites that key.
				tableNameVsActualName.put(tableName.toLowerCase(Locale.ENGLISH), tableName);
				tableNameVsActualName.put(tableName.toUpperCase(Locale.ENGLISH), tableName);
				tableNameVsActualName.put(tableName, tableName);
			}
		}
		finally
		{
			if(rs != null)	{ rs.close();	}
			if(st != null)	{ st.close();	}
			if(con != null)	{ con.close();	}
		}
		logger.log(Level.INFO, "tableNameVsActualName :: {0}" , tableNameVsActualName);
	}

	/**
	 * Undoes the MetaDataUtil.addTableDefinition calls that generateChangesForDD makes for newly
	 * created tables, removing each CREATE_TABLE entry's table from the in-memory meta-data. The
	 * slot must hold only TableDefinition entries, since each is cast. Because getListFromArray
	 * creates an empty slot when none exists, an array with no creations ends up with an empty
	 * list there.
	 */
	public static void removeNewlyAddedTablesFromMetaData(List changes[]) throws Exception
	{
		List createTables = getListFromArray(changes, DataModelUpdateUtil.CREATE_TABLE);
		int size = createTables.size();
		// Walks the list from the end, so tables are removed in the reverse of the order in which
		// they were added.
		for(int i = size - 1; i >= 0; i--)
		{
			TableDefinition newTD = (TableDefinition) createTables.get(i);
			String tableName = newTD.getTableName();
			MetaDataUtil.removeTableDefinition( tableName );
			logger.log(Level.INFO, "Removed the newly added tabledefinition from memory :: [{0}]", tableName);
		}
	}

	/**
	 * Diffs one table present in both dictionaries and appends the results to the slots of
	 * changes, and outside sync mode to revertChanges as well. In sync mode the table's live
	 * structure is only logged, indexes and foreign keys are compared against the database through
	 * syncIDXS and syncFKS, and revertChanges is ignored. Otherwise unique keys, indexes, primary
	 * key, foreign keys and columns are compared definition against definition, each producing
	 * forward and revert entries.
	 */
	public static void generateChangesForTD(TableDefinition newTD, TableDefinition oldTD, List changes[] , List revertChanges[]) throws Exception
	{
		String tableName = newTD.getTableName();
		if(syncMetaData)	{	printTableStructure(tableName);	}
		if(!syncMetaData)	{	alterUKS(changes, revertChanges, oldTD, newTD);		}
		if(syncMetaData)	{	syncIDXS(changes, oldTD, newTD);					}
		else				{	alterIDXS(changes, revertChanges, oldTD, newTD);	}
		if(!syncMetaData)	{	alterPK(changes, revertChanges, oldTD, newTD);		}
		if(syncMetaData)	{	syncFKS(changes, oldTD, newTD);						}
		else				{	alterFKS(changes, revertChanges, oldTD, newTD);		}
		if(!syncMetaData)	{	alterColumns(changes, revertChanges, oldTD, newTD);	}
	}

	/**
	 * Returns one flat list of changes for callers that want a plain sequence rather than the slot
	 * arrays. Both dictionaries must be non-null. The revert array is filled but not returned. The
	 * delegate still registers each newly found table in MetaDataUtil as a side effect, even
	 * though only the list comes back.
	 */
	public static List generateChangesForDD( DataDictionary newDD, DataDictionary oldDD ) throws Exception
	{
		if( newDD == null || oldDD == null)
		{
			throw new IllegalArgumentException("New DataDictionary or Existing DataDictionary is Null");
		}
		List changesTodo = new ArrayList();
		List changes[] = new ArrayList[ DataModelUpdateUtil.TOTAL_DD_CHANGE_TYPES ];
		List revertChanges[] = new ArrayList[ DataModelUpdateUtil.TOTAL_DD_CHANGE_TYPES ];

		generateChangesForDD(newDD, oldDD, changes,revertChanges);

		// Concatenation order: drops of foreign keys, unique keys, primary keys and indexes first;
		// then added and modified columns, added indexes, primary keys and unique keys; then
		// created tables, added foreign keys, dropped tables and finally dropped columns. MOD_PK
		// entries are not copied into this list.
		changesTodo.addAll( getListFromArray(changes, DataModelUpdateUtil.DELETE_FK) );
		changesTodo.addAll( getListFromArray(changes, DataModelUpdateUtil.DELETE_UK) );
		changesTodo.addAll( getListFromArray(changes, DataModelUpdateUtil.DELETE_PK) );

		changesTodo.addAll( getListFromArray(changes, DataModelUpdateUtil.DELETE_IDX) );

		changesTodo.addAll( getListFromArray(changes, DataModelUpdateUtil.ADD_COLUMN) );
		changesTodo.addAll( getListFromArray(changes, DataModelUpdateUtil.MODIFY_COLUMN) );
		changesTodo.addAll( getListFromArray(changes, DataModelUpdateUtil.ADD_IDX) );
		changesTodo.addAll( getListFromArray(changes, DataModelUpdateUtil.ADD_PK) );
		changesTodo.addAll( getListFromArray(changes, DataModelUpdateUtil.ADD_UK) );

		changesTodo.addAll( getListFromArray(changes, DataModelUpdateUtil.CREATE_TABLE) );
		changesTodo.addAll( getListFromArray(changes, DataModelUpdateUtil.ADD_FK) );
		changesTodo.addAll( getListFromArray(changes, DataModelUpdateUtil.DROP_TABLE) );
		changesTodo.addAll( getListFromArray(changes, DataModelUpdateUtil.DELETE_COLUMN) );

		return changesTodo;
	}

	/**
	 * Compares against the dictionary that MetaDataUtil currently holds under the new dictionary's
	 * name. When none is registered, the four-argument form registers the new one and returns
	 * false.
	 */
	public static boolean generateChangesForDD( DataDictionary newDD, List changes[] , List revertChanges[] ) throws Exception
	{
		return generateChangesForDD(newDD, MetaDataUtil.getDataDictionary( newDD.getName() ), changes, revertChanges);
	}

	/**
	 * Fills changes and revertChanges for the tables of both dictionaries and returns true. When
	 * there is no old dictionary it registers newDD and returns false instead. Tables only in
	 * oldDD become drops, tables in both are diffed by generateChangesForTD, and tables only in
	 * newDD become creations and are added to MetaDataUtil at once, which
	 * removeNewlyAddedTablesFromMetaData can undo. A dictionary-name mismatch is rejected before
	 * any slot is touched.
	 */
	public static boolean generateChangesForDD( DataDictionary newDD, DataDictionary oldDD, List changes[] , List revertChanges[] ) throws Exception
	{
		String ddName = newDD.getName();

		logger.log(Level.INFO, "Going to GenerateChanges For DD :: "+ ddName);

		// A first-time dictionary has nothing to diff against, so it is only registered, and false
		// tells the caller that no change arrays were filled.
		if(oldDD == null)
		{
			logger.log(Level.INFO, "Adding Entry in MetaDataUtil :: for DataDictionary [" + newDD.getName() +"]");
			MetaDataUtil.addDataDictionaryConfiguration(newDD);
			logger.log(Level.INFO, "Retured null changes for this ddurl");
			return false;
		}
		if( ! ddName.equals( oldDD.getName() ) )
		{
			throw new IllegalArgumentException("Not a valid dataDictionary. New DD's name ["
					+ ddName + "] differs from oldDD's name [" + oldDD.getName() + "]");
		}

		List allTables = oldDD.getTableDefinitions();
		Iterator iter = allTables.iterator();
		while(iter.hasNext())
		{
			TableDefinition oldTD = (TableDefinition) iter.next();
			String oldTableName = oldTD.getTableName();
			logger.log(Level.INFO, "Processing the tableName :: "+ oldTableName);

			TableDefinition newTD = newDD.getTableDefinitionByName( oldTableName );
			if(newTD == null )
			{
				// An old table whose name ends with _PIDX is neither dropped nor diffed when the
				// new dictionary lacks it.
				if(! oldTableName.endsWith("_PIDX")) //NO I18N
				{
					// The foreign keys held by a table about to be dropped are queued in
					// DELETE_FK, a stage applyDDChanges runs before DROP_TABLE, and each gets a
					// matching re-add in revertChanges.
					List fkDefs = oldTD.getForeignKeyList();
					if(fkDefs != null && fkDefs.size() > 0)
					{
						for(int a = 0; a < fkDefs.size(); a++)
						{
							ForeignKeyDefinition fkDef = (ForeignKeyDefinition) fkDefs.get(a);
							getListFromArray(changes, DELETE_FK).add(getATQForDeleteFK(fkDef));
							getListFromArray(revertChanges, ADD_FK).add(getATQForAddFK(fkDef));
						}
					}
					// The module name is stamped on the old definition so that the revert
					// CREATE_TABLE entry carries the module that executeQuery and createTables
					// pass to DataAccess.createTable.
					oldTD.setModuleName(ddName);
					// Inserting at index 0 reverses the visiting order: if old tables A, B and C
					// are all missing from the new dictionary, the DROP_TABLE list becomes [C, B,
					// A]. dropTables re-sorts by TABLE_ORDER later in any case.
					getListFromArray(changes, DROP_TABLE).add( 0, oldTableName);
					getListFromArray(revertChanges, CREATE_TABLE).add( oldTD );
				}
			}
			else
			{
				generateChangesForTD( newTD, oldTD, changes, revertChanges );
			}
		}

		// A second pass over the new dictionary finds tables absent from the old one. Each becomes
		// a CREATE_TABLE entry, with the dictionary's name as its module and a DROP_TABLE revert.
		iter = newDD.getTableDefinitions().iterator();
		while(iter.hasNext())
		{
			TableDefinition newTD = (TableDefinition) iter.next();
			String newTableName = newTD.getTableName();
			if( oldDD != null && oldDD.getTableDefinitionByName( newTableName ) == null )
			{
				newTD.setModuleName(ddName);
				getListFromArray(changes, CREATE_TABLE).add(newTD);
				getListFromArray(revertChanges, DROP_TABLE).add(newTableName);

				logger.log(Level.INFO, "Adding Entry in MetaDataUtil :: for table [" + newTD.getTableName() +"]");
				// Registering the definition now makes MetaDataUtil.getTableDefinitionByName
				// return it before the table exists in the database;
				// removeNewlyAddedTablesFromMetaData is the matching undo.
				MetaDataUtil.addTableDefinition( newDD.getName(), newTD );
			}
		}
		return true;
	}

	/**
	 * Resolves a dictionary file name to its handler in two lookups: file name to dictionary name,
	 * then dictionary name to the handler stored by setDDChanges.
	 */
	public static DDUpdator getHandlerForDD(String ddFileName)
	{
		String ddName = (String) ddFileNameVsddName.get(ddFileName);
		return (DDUpdator) ddNameVsHandler.get(ddName);
	}

	/**
	 * Registers a dictionary's file name, handler, new definition and changes array together,
	 * keyed by the dictionary's name; a second call for the same name replaces the name-keyed
	 * entries.
	 */
	static void setDDChanges(String ddFileName, DDUpdator handler, DataDictionary newDD, List changes[])
	{
		String ddName = newDD.getName();
		ddFileNameVsddName.put(ddFileName, ddName);
		ddNameVsHandler.put(ddName, handler);
		ddNameVsNewDD.put(ddName, newDD);
		ddNameVsChanges.put(ddName, changes);
	}

	public static String getDDNameForDDFileName(String ddFileName)
	{
		return (String) ddFileNameVsddName.get(ddFileName);
	}

	public static List[] getChangesForDDName(String ddName)
	{
		return (List[]) ddNameVsChanges.get(ddName);
	}

	////////////// Processing PK's /////////////////

	private static boolean isPKModified(PrimaryKeyDefinition oldPK, PrimaryKeyDefinition newPK)
	{
		// Compares the two column lists as sets in both directions. A pure reorder such as [A, B]
		// to [B, A] is therefore not a modification, while adding or removing any column is.
		List oldCols = oldPK.getColumnList();
		List newCols = newPK.getColumnList();

		return ( !oldCols.containsAll(newCols) ||
				! newCols.containsAll(oldCols) );
	}

	/**
	 * Builds the code-9 query that alterPK records for the ADD_PK slots, carrying the definition's
	 * name and columns. The columns are copied into a new list, so later edits to the query's list
	 * do not reach the definition.
	 */
	private static AlterTableQuery getATQForAddPK(TableDefinition td, PrimaryKeyDefinition oldPK)
	{
		AlterTableQuery atq = new AlterTableQueryImpl( td.getTableName(), 9 );
		atq.setConstraintName( oldPK.getName() );
		List pkCols = new ArrayList();
		List cols = oldPK.getColumnList();

		for(int i=0; i<cols.size(); i++)
		{
			pkCols.add(cols.get(i));
		}
		atq.setPKColumns(pkCols);

		return atq;
	}

	/**
	 * Builds the code-8 query that alterPK records in the DELETE_PK slots; only the constraint
	 * name is carried.
	 */
	private static AlterTableQuery getATQForDeletePK(TableDefinition td, PrimaryKeyDefinition oldPK)
	{
		AlterTableQuery atq = new AlterTableQueryImpl( td.getTableName(), 8);

		atq.setConstraintName( oldPK.getName() );
		return atq;
	}

	/**
	 * Records primary-key differences for one table. The old name is compared with the new name
	 * cut to its first 30 characters, so a 34-character new name matches an old name equal to its
	 * first 30. With the same name and different columns, a MOD_PK pair is recorded, new columns
	 * forward and old columns as revert. With a different name and different columns, a delete of
	 * the old key and an add of the new one are recorded, with mirrored reverts. A name-only
	 * change with identical columns records nothing. Both tables must have a primary key.
	 */
	public static void alterPK( List changes[], List revertChanges[], TableDefinition oldTD, TableDefinition newTD ) throws Exception
	{

		PrimaryKeyDefinition oldPK, newPK;
		oldPK = oldTD.getPrimaryKey();
		newPK = newTD.getPrimaryKey();
		if( oldPK.getName().equals( newPK.getName().length() > 30 ? newPK.getName().substring(0, 30) : newPK.getName() ) )
		{
			if( isPKModified( oldPK, newPK ) )
			{
				// MOD_PK entries are Object[]{tableName, String[] columns} pairs, the shape
				// modifyPrimaryKey casts them back to.
				getListFromArray(changes, MOD_PK).add( new Object[] { oldTD.getTableName(), newPK.getColumnList().toArray(new String[newPK.getColumnList().size()]) } );
				getListFromArray(revertChanges, MOD_PK).add( new Object[] { oldTD.getTableName(), oldPK.getColumnList().toArray(new String[oldPK.getColumnList().size()]) } );
			}
		}
		else
		{
			if( isPKModified( oldPK, newPK ) )
			{
				getListFromArray(changes, DELETE_PK).add( getATQForDeletePK(oldTD, oldPK) );
				getListFromArray(revertChanges, ADD_PK).add( getATQForAddPK(oldTD, oldPK) );

				getListFromArray(changes, ADD_PK).add( getATQForAddPK(newTD, newPK) );
				getListFromArray(revertChanges, DELETE_PK).add( getATQForDeletePK(newTD, newPK) );
			}
		}
	}

	////////////// Processing Columns /////////////////

	public static void alterColumns( List changes[], List revertChanges[], TableDefinition oldTD, TableDefinition newTD ) throws Exception
	{
		// Builds the column changes for one table, matching columns by exact name. An old column
		// missing from the new definition gives a code-3 query in DELETE_COLUMN, with an add of
		// the old column as revert. A column present in both gives a code-2 query pair, kept only
		// when fillATQForModifyColumn reports a difference. A column only in the new definition
		// gives an ADD_COLUMN query with a code-3 revert.
		List oldCols = oldTD.getColumnList();
		List newCols = newTD.getColumnList();

		ColumnDefinition oldCol, newCol;
		String oldColName;
		String tableName = oldTD.getTableName();

		for(int i=0; i<oldCols.size(); i++)
		{
			oldCol = (ColumnDefinition) oldCols.get(i);
			oldColName = oldCol.getColumnName();
			newCol = newTD.getColumnDefinitionByName( oldColName );

			if(newCol == null)
			{
				AlterTableQuery atq = new AlterTableQueryImpl( tableName, oldColName, 3 );
				getListFromArray(changes, DELETE_COLUMN).add( atq );
				getListFromArray(revertChanges, ADD_COLUMN).add( getATQForAddColumn(oldCol) );
				continue;
			}
			// Both queries are created up front because fillATQForModifyColumn writes the forward
			// state into one and the prior state into the other.
			AlterTableQueryImpl atq = new AlterTableQueryImpl( tableName, oldColName, 2 );
			AlterTableQueryImpl revertAtq = new AlterTableQueryImpl( tableName, oldColName, 2 );
			if( fillATQForModifyColumn( oldCol, newCol, atq, revertAtq ) )
			{
				getListFromArray(changes, MODIFY_COLUMN).add( atq );
				getListFromArray(revertChanges, MODIFY_COLUMN).add( revertAtq );
			}
		}
		for(int i=0; i<newCols.size(); i++)
		{
			newCol = (ColumnDefinition) newCols.get(i);
			String newColName = newCol.getColumnName();
			oldCol = oldTD.getColumnDefinitionByName( newColName );

			if(oldCol==null)
			{
				AlterTableQuery atq = getATQForAddColumn(newCol);
				getListFromArray(changes, ADD_COLUMN).add( atq );
				atq = new AlterTableQueryImpl( tableName, newColName, 3);
				getListFromArray(revertChanges, DELETE_COLUMN).add( atq );
			}
		}
	}


	/**
	 * Fills a modify-column query and its revert from the old and new column definitions, and
	 * returns true when any attribute differs. Each attribute is written into both queries: when
	 * it changed, the new value goes forward and the old value goes into the revert; otherwise
	 * both get the old value, so each query describes the column's full state. Allowed values,
	 * unique-value generation and description can make the change needed without making the
	 * forward query executable; only default value, data type, nullability and maximum length set
	 * it executable.
	 */
	public static boolean fillATQForModifyColumn( ColumnDefinition oldCol, ColumnDefinition newCol, AlterTableQuery atq, AlterTableQuery revertATQ)
	{
		boolean isNeeded = false;
		String oldDesc = oldCol.getDescription(), newDesc = newCol.getDescription();
		Object oldDefVal = oldCol.getDefaultValue(), newDefVal = newCol.getDefaultValue();
		UniqueValueGeneration oldUniqueGen = oldCol.getUniqueValueGeneration();
		UniqueValueGeneration newUniqueGen = newCol.getUniqueValueGeneration();

		// A null side is replaced by an empty AllowedValues instance, so after a change neither
		// query carries null allowed values.
		if(! isAVEquals(oldCol.getAllowedValues(), newCol.getAllowedValues()) )
		{
			if(newCol.getAllowedValues() == null)
			{
				atq.setAllowedValues( new AllowedValues() );
			}
			else
			{
				atq.setAllowedValues( newCol.getAllowedValues() );
			}
			if(oldCol.getAllowedValues() == null)
			{
				revertATQ.setAllowedValues( new AllowedValues() );
			}
			else
			{
				revertATQ.setAllowedValues( oldCol.getAllowedValues() );
			}
			isNeeded = true;
		}
		else
		{
			atq.setAllowedValues( oldCol.getAllowedValues() );
			revertATQ.setAllowedValues( oldCol.getAllowedValues() );
		}

		// Counts as a change when exactly one side is null, or when both are set and unequal. The
		// revert query receives the old generator only when there was one.
		if( ( oldUniqueGen != null && newUniqueGen != null && ! oldUniqueGen.equals(newUniqueGen) ) ||
				( oldUniqueGen == null && newUniqueGen != null ) || (oldUniqueGen != null && newUniqueGen == null) )
		{
			atq.setUniqueValueGeneration(newUniqueGen);

			if (oldUniqueGen != null)
			{
				revertATQ.setUniqueValueGeneration(oldUniqueGen);
			}
			isNeeded = true;
		}
		else
		{
			atq.setUniqueValueGeneration(oldUniqueGen);	
			revertATQ.setUniqueValueGeneration(oldUniqueGen);	
		}

		// Same three-way null check as above; a null old description is not copied into the revert
		// query.
		if( (oldDesc != null && newDesc != null && !oldDesc.equals(newDesc)) ||
				(oldDesc == null && newDesc != null) || (oldDesc != null && newDesc == null) )
		{
			atq.setDescription(newDesc);
			if(oldDesc != null)
			{
				revertATQ.setDescription(oldDesc);
			}
			isNeeded = true;
		}
		else
		{
			atq.setDescription(oldDesc);
			revertATQ.setDescription(oldDesc);
		}
		// Reset here, after allowed values, unique generation and description, so those three
		// alone never leave the forward query executable; the checks below turn the flag back on.
		// revertATQ is not reset, so its flag keeps whatever value it had when created.
		atq.setIsExecutable( false );
		if( ( oldDefVal != null && newDefVal != null && ! oldDefVal.equals(newDefVal) ) ||
				(oldDefVal == null && newDefVal != null) || ( oldDefVal != null && newDefVal == null) )
		{
			atq.setDefaultValue( newDefVal );
			atq.setIsExecutable( true );

			revertATQ.setDefaultValue(oldDefVal);
			revertATQ.setIsExecutable( true );

			isNeeded = true;
		}
		else
		{
			atq.setDefaultValue(oldDefVal);
			revertATQ.setDefaultValue(oldDefVal);
		}


		String oldColumnDataType = oldCol.getDataType();
		String newColumnDataType = newCol.getDataType();
		if (!oldColumnDataType.equals(newColumnDataType))
		{
			atq.setDataType(newColumnDataType);
			atq.setIsExecutable( true );

			revertATQ.setDataType(oldColumnDataType);
			revertATQ.setIsExecutable( true );
			isNeeded = true;
		}
		else
		{
			atq.setDataType( oldColumnDataType );
			revertATQ.setDataType( oldColumnDataType );
		}

		boolean newNullableProps = newCol.isNullable();
		boolean oldNullableProps = oldCol.isNullable();

		if(oldNullableProps != newNullableProps)
		{
			atq.setNullable( newNullableProps );
			revertATQ.setNullable( oldNullableProps );
			atq.setIsExecutable( true );
			revertATQ.setIsExecutable( true );
			isNeeded = true;
		}
		else
		{
			atq.setNullable( oldNullableProps );
			revertATQ.setNullable( oldNullableProps );
		}

		int newLen = newCol.getMaxLength();
		int oldLen = oldCol.getMaxLength();

		// Length change. When the column shrinks (new < old), ignore.maxsize is true in the
		// UpdateManagerUtil properties, and the UpdateOperation property equals REVERT, the
		// lengths are put back: forward keeps the old length and revert gets the new one. The
		// method then returns without marking the queries executable for length. For example, a
		// change from 100 to 50 under those settings leaves the forward query at 100. This check
		// runs last, so the early return skips no other attribute.
		if (oldLen != newLen)
		{
			atq.setMaxLength(newLen);
			revertATQ.setMaxLength( oldLen );
			if(newLen < oldLen && UpdateManagerUtil.getProperties().getProperty("ignore.maxsize", "false").equalsIgnoreCase("true") && System.getProperty("UpdateOperation").equals(String.valueOf(UpdateManagerUtil.REVERT)))
			{
				atq.setMaxLength(oldLen);
				revertATQ.setMaxLength(newLen);
				return isNeeded;
			}
			atq.setIsExecutable( true );
			revertATQ.setIsExecutable( true );
			isNeeded = true;
		}
		else
		{
			atq.setMaxLength( oldLen );
			revertATQ.setMaxLength( oldLen );
		}

		return isNeeded;
	}

	/**
	 * Builds a code-1 query that adds the column with all of the given definition's attributes,
	 * including display name. It is used both for new columns and, in revertChanges, for restoring
	 * dropped ones. The table name comes from the column definition itself.
	 */
	private static AlterTableQuery getATQForAddColumn(ColumnDefinition col)
	{
		String colName= col.getColumnName(), tableName=col.getTableName();
		AlterTableQuery atq = new AlterTableQueryImpl( tableName, colName, 1 );

		atq.setDescription(col.getDescription());
		atq.setDefaultValue( col.getDefaultValue() );
		atq.setAllowedValues( col.getAllowedValues() );
		atq.setMaxLength( col.getMaxLength() );
		atq.setDataType( col.getDataType() );
		atq.setNullable( col.isNullable() );
		atq.setDisplayName( col.getDisplayName() );
		atq.setUniqueValueGeneration(col.getUniqueValueGeneration());
		return atq;
	}

	private static boolean isMDS(List dsList, HashMap dsVstables)
	{
		return false;
	}

	/**
	 * Stores the data-source name in DBThreadLocal; executeQueryInAllDS calls it before executing
	 * a query or its revert for that source.
	 */
	static void setThreadLocal(String ds)
	{
		DBThreadLocal.set(ds);
	}


	/**
	 * Executes one queued change according to its runtime type: AlterTableQuery, UpdateQuery,
	 * TableDefinition (create), String (name of a table to drop) or Criteria (delete). With
	 * applyingChanges true, alters, creates and drops go straight to RelationalAPI; otherwise they
	 * go through DataAccess. Updates and deletes always use DataAccess. Null is ignored, and any
	 * other type raises IllegalArgumentException.
	 */
	public static void executeQuery(Object query, boolean applyingChanges) throws Exception
	{
		if(relAPI == null)
		{
			relAPI = RelationalAPI.getInstance();
		}
		if(query == null)
		{
			return;
		}
		else if(query instanceof AlterTableQuery)
		{
			if(applyingChanges)
			{
				relAPI.alterTable((AlterTableQuery) query);
			}
			else
			{
				DataAccess.alterTable((AlterTableQuery) query, false);
			}
			return;
		}
		else if(query instanceof UpdateQuery)
		{
			DataAccess.update((UpdateQuery)query);
			return;
		}
		else if(query instanceof TableDefinition)
		{
			TableDefinition tab = ((TableDefinition)query);
			if(applyingChanges)
			{
				relAPI.createTable(tab, null);
			}
			else
			{				
				DataAccess.createTable(tab.getModuleName(), tab);
			}
			return;
		}
		else if(query instanceof String)
		{
			if(applyingChanges)
			{
				relAPI.dropTable((String)query, false, null);
			}
			else
			{
				String s = ((String)query);
				// If the two-argument dropTable cannot be linked at run time, the one-argument
				// form is used instead.
				try
				{
					DataAccess.dropTable(s, false);
				}
				catch(java.lang.NoSuchMethodError e)
				{
					DataAccess.dropTable(s);
				}
			}
			return;
		}
		else if(query instanceof Criteria)
		{
			DataAccess.delete((Criteria)query);
			return;
		}
		else
		{
			throw new IllegalArgumentException("Unable to find a suitable way to execute the query ["+ query +"]");
		}
	}

	private static void executeQueryInAllDS(Object query, Object revertQuery) throws Exception
	{
		executeQueryInAllDS(dataSources, dataSourceVsTables, query, revertQuery);
	}

	/**
	 * Runs a change in each data source that holds its table. If one source fails, revertQuery is
	 * applied to the sources already done, in reverse order. When isMDS reports no
	 * multiple-data-source setup, the query is executed once through DataAccess and the method
	 * returns.
	 */
	public static void executeQueryInAllDS(List dsList, HashMap dsVstables, Object query, Object revertQuery) throws Exception
	{
		String defaultDS = "default";
		if(! isMDS( dataSources, dataSourceVsTables ) )
		{
			executeQuery(query, false);
			return;
		}

		// Works on copies, so the caller's list and map are not modified. When the list lacks the
		// default data source, default is placed first with a "*" table list.
		List dsArr = new ArrayList(dsList);
		HashMap htFinal = new HashMap(dsVstables);
		if( ! dsArr.contains(defaultDS) )
		{
			dsArr.add(0, defaultDS);
			List arr = new ArrayList();
			arr.add("*");
			htFinal.put(defaultDS, arr);
		}

		// The table name decides which sources run the query. A Criteria must carry a single
		// column, whose table alias is used as the name; otherwise the call is rejected.
		String tableName="";
		if(query instanceof AlterTableQuery)
		{
			tableName = ((AlterTableQuery)query).getTableName();   
		}
		if(query instanceof UpdateQuery)
		{
			tableName = ((UpdateQuery)query).getTableName();   
		}
		if(query instanceof TableDefinition)
		{        
			tableName = ((TableDefinition)query).getTableName();   
		}
		if(query instanceof String)
		{
			tableName = (String)query;
		}
		if(query instanceof Criteria)
		{
			Criteria cr= (Criteria)query;
			Column col = cr.getColumn();
			if(col==null)
			{
				throw new IllegalArgumentException("Multi Criteria's cannot be used as updateQuery while using MDS."+cr);
			}
			tableName = col.getTableAlias();   
		}


		int i=0;
		String ds ;
		List dsTables;
		int k = dsArr.size()-1;
		try
		{
			for(i = 0; i < k + 1; i++)
			{
				ds = (String)dsArr.get(i);
				dsTables = (List)htFinal.get(ds);
				// RelationalAPI is used directly (applyingChanges true) only for a data source
				// whose table list contains neither "*" nor TableDetails; a source with either
				// goes through DataAccess.
				boolean applyingChanges = ( !dsTables.contains("*") && !dsTables.contains("TableDetails"));  //NO I18N

				if(dsTables != null && dsTables.size() > 0)
				{
					// A source runs the query when its list starts with "*" or names the table; a
					// source with an empty or missing list is skipped.
					if(dsTables.get(0).equals("*") || dsTables.contains(tableName))
					{

						setThreadLocal(ds);

						try
						{
							executeQuery(query, applyingChanges);
						}
						catch(Exception e)
						{
							logger.info("Problem while executing the query ["+query+"] in the dataSource ["+ds+"].");
							throw e;					
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			logger.info("Error occured in MDS installation, starting reverting the change["+query+"] in all DS.");
			e.printStackTrace();
			logger.info("Applying the revertQuery in all DS :: " + revertQuery);
			// Nothing is reverted when there is no revertQuery or when the first source failed (i
			// is 0, so nothing was applied); the original exception is rethrown. Example: with
			// sources default, ds1 and ds2 and a failure in ds2 (i = 2), the revert runs in ds1
			// and then in default.
			if(revertQuery==null || i==0 || i >= k+1)
			{
				throw e;
			}
			// Steps back past the failed source, so only sources where the query succeeded are
			// reverted.
			i--;
			for(; i >= 0; i--)
			{
				ds = (String)dsArr.get(i);
				dsTables = (List)htFinal.get(ds);
				boolean applyingChanges = ( !dsTables.contains("*") && !dsTables.contains("TableDetails"));  //NO I18N

				if(dsTables != null && dsTables.size() > 0)
				{
					if(dsTables.get(0).equals("*") || dsTables.contains(tableName))
					{
						setThreadLocal(ds);
						try
						{
							executeQuery(revertQuery, applyingChanges);
						}
						catch(Exception ee)
						{
							logger.info("Problem while executing the revertQuery ["+revertQuery+"] in the dataSource ["+ds+"].");
							// A failed revert calls UpdateManagerUtil.halt instead of propagating
							// its own exception.
							UpdateManagerUtil.halt();
						}
					}
				}
			}
			throw e;
		}
	}

	/**
	 * Applies one AlterTableQuery through DataAccess, with preparation and follow-up steps around
	 * it. The query is validated unless this is a REVERT run, applyMOD_COLUMNQueries is false, or
	 * the query is not executable. A failure of the alter itself goes to
	 * ddChanges.handleExceptionForAlterTable and is not propagated from here unless that handler
	 * throws. After a code-6 alter, TABLE_ORDER is adjusted. The UpdateOperation system property
	 * must hold an integer.
	 */
	public static void executeAlterTableQueries(AlterTableQuery atq, PrePostDDChange ddChanges, boolean applyMOD_COLUMNQueries) throws Exception
	{
		logger.log(Level.INFO,  "Going to execute :: AlterTableQuery :: "+ RelationalAPI.getInstance().getDBAdapter().getSQLGenerator().getSQLForAlterTable(atq) +
				"  isExecutable :: "+atq.isExecutable());

		// deleting an FK: clear the FK reference held in ConstituentTable first
		if( atq.getOperationType() == 7)
		{
			Object constID = SBCache.getConstraintID(atq.getConstraintName() );
			UpdateQuery uq = new UpdateQueryImpl("ConstituentTable");
			uq.setUpdateColumn("FKCONSTRAINT_ID",null);
			uq.setCriteria(new Criteria(new Column("ConstituentTable","FKCONSTRAINT_ID"), constID, Criteria.EQUAL));
			DataAccess.update(uq);
		}

		try
		{
			if(!(Integer.parseInt(System.getProperty("UpdateOperation")) == UpdateManagerUtil.REVERT) && applyMOD_COLUMNQueries)
			{
				if(atq.isExecutable())
				{
					validateAlterTableQuery(atq);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw e;
		}

		try
		{
			logger.log(Level.INFO, "tabledefinition in atq :: [{0}]", atq.getTableDefinition());
			DataAccess.alterTable( atq, false);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			ddChanges.handleExceptionForAlterTable(atq, e);
		}
		// after adding an FK, move the slave table after its master tables in TABLE_ORDER
		if(atq.getOperationType() == 6 && MetaDataUtil.getTableDefinitionByName("TableDetails").getColumnNames().contains("TABLE_ORDER")) //No i18n
		{
			long tableOrder = 0;
			Statement st = null;
			ResultSet rs = null;
			Connection con = null;
			try
			{
				RelationalAPI relAPI = RelationalAPI.getInstance();
				con = relAPI.getConnection();
				st = con.createStatement();
				// The IN list holds the new master table, the altered table itself and the master
				// of each foreign key in the in-memory definition. MAX(TABLE_ORDER) is therefore
				// the highest position among the table and everything it references.
				String masterTb = "'"+ atq.getFKMasterTableName() + "','" + atq.getTableName() +"'";				
				TableDefinition td = MetaDataUtil.getTableDefinitionByName(atq.getTableName());
				List fks = td.getForeignKeyList();
				for(int j =0;j<fks.size() ; j++)
				{
					masterTb = masterTb + ",'" + (((ForeignKeyDefinition)fks.get(j)).getMasterTableName() + "'");
				}
				String sql = "SELECT MAX(`TABLE_ORDER`) FROM `TableDetails` WHERE `TABLE_NAME` IN ("+ masterTb +")"; //No i18n
				logger.log(Level.INFO, "SQL :: " + sql);
				rs = st.executeQuery( UpdateManagerUtil.getDBSpecificSQL(sql) );
				if(rs.next())
				{
					Criteria cri = new Criteria(new Column("TableDetails","TABLE_NAME"), atq.getTableName(), Criteria.EQUAL); //No i18n
					tableOrder = Long.parseLong(DataAccess.get("TableDetails",cri).getRow("TableDetails").get("TABLE_ORDER").toString());//No i18n
					long masterTableOrder =  Long.parseLong(rs.getObject(1).toString());
					// Renumbering happens only when some master sits later than the table. The
					// table is moved to max + 1, and then each table in the range from its old
					// position to its new one is renumbered in steps of 10, starting from the old
					// position. Example: a table at 20 with masters at 30, 40 and 50 is set to 51;
					// the range query returns 30, 40, 50 and 51 in order, which become 20, 30, 40
					// and 50, leaving the table after its masters.
					if( masterTableOrder > tableOrder)
					{
						long oldOrder= tableOrder;
						tableOrder = masterTableOrder + 1;
						relAPI.execute( UpdateManagerUtil.getDBSpecificSQL("UPDATE `TableDetails` SET `TABLE_ORDER` = "+ tableOrder + "  WHERE `TABLE_NAME` = '"+ atq.getTableName() +"'"));  //No i18n
						rs = st.executeQuery( UpdateManagerUtil.getDBSpecificSQL("SELECT `TABLE_NAME` FROM `TableDetails` WHERE `TABLE_ORDER` >= "+ oldOrder + " AND `TABLE_ORDER` <= "+ tableOrder + " ORDER BY `TABLE_ORDER`")  );//No i18n
						while(rs.next())
						{
							String upSQL = "UPDATE `TableDetails` SET `TABLE_ORDER` = "+ (oldOrder) + "  WHERE `TABLE_NAME` = '"+ (rs.getObject(1)) +"'"; //No i18n
							logger.log(Level.INFO, "Update SQl :: " + upSQL);
							relAPI.execute( UpdateManagerUtil.getDBSpecificSQL(upSQL));
							oldOrder = oldOrder +10;
						}
					}					
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
				throw e;
			}
			finally
			{
				if( rs != null ) { rs.close(); }
				if( st != null ) { st.close(); }
				if( con != null ) { con.close(); }
			}
		}
	}


	/**
	 * Runs a list of alter queries in order, each between the listener's preInvokeForAlterTable
	 * and postInvokeForAlterTable. A false from the pre hook skips that query and its post hook.
	 * When ddChanges is null, the pre and post hooks are skipped. When revertChanges is non-null,
	 * it is read at the same index as changes, so it must be at least as long.
	 */
	public static void executeAlterTableQueries(List changes, List revertChanges, PrePostDDChange ddChanges, boolean applyMOD_COLUMNQueries) throws Exception
	{
		AlterTableQuery atq, revertATQ;
		for(int i=0; i<changes.size(); i++)
		{
			atq = (AlterTableQuery)changes.get(i);
			revertATQ = null;
			if(revertChanges != null)
			{
				revertATQ = (AlterTableQuery) revertChanges.get(i);
			}

			if (ddChanges != null)
			{
				logger.log(Level.INFO, "Invoking PreListener");
				if( ! ( ddChanges.preInvokeForAlterTable(atq) ) )
					continue;
			}
			executeAlterTableQueries(atq, ddChanges, applyMOD_COLUMNQueries);
			if (ddChanges != null)
			{
				logger.log(Level.INFO, "Invoking PostListener");
				ddChanges.postInvokeForAlterTable(atq);
			}
		}

	}

	/**
	 * Runs entries index down to 0 of changes, last first. Validation is delegated to
	 * DataAccess.alterTable through its second argument, on the same condition used elsewhere: not
	 * a REVERT run and applyMOD_COLUMNQueries true. ddChanges must be non-null, and an alter
	 * failure propagates without going to the listener's exception handler.
	 */
	public static void executeAlterTableQueriesForSpecifiedCount(List changes, PrePostDDChange ddChanges, boolean applyMOD_COLUMNQueries, int index) throws Exception
	{
		AlterTableQuery atq;		
		for(int i=index;i>=0;i--)
		{
			atq = (AlterTableQuery)changes.get(i);			
			logger.log(Level.INFO, "Invoking PreListener");
			if( ddChanges.preInvokeForAlterTable(atq) )
			{
				DataAccess.alterTable( atq, (!(Integer.parseInt(System.getProperty("UpdateOperation")) == UpdateManagerUtil.REVERT) && applyMOD_COLUMNQueries) );
				logger.log(Level.INFO, "Executed AlterTableQuery :: "+ RelationalAPI.getInstance().getDBAdapter().getSQLGenerator().getSQLForAlterTable(atq));
				logger.log(Level.INFO, "Invoking PostListener");
				ddChanges.postInvokeForAlterTable(atq);
			}
		}

	}

	/**
	 * For each query's table, collects code-7 queries that drop the foreign keys in other tables
	 * whose referenced columns equal that table's primary-key columns. The comparison uses
	 * List.equals, so order matters: a key on [A, B] matches a foreign key referencing [A, B] but
	 * not one referencing [B, A]. Tables with no referring keys are skipped, and a table that
	 * appears in several queries yields its drops again.
	 */
	public static List getAlterTableQueries_ToRemoveAllChildFKs(List dModify_COLUMNQueries, List oModify_COLUMNQueries) throws Exception
	{
		List alterTabQueries = new ArrayList();

		for(Iterator iter=dModify_COLUMNQueries.iterator();iter.hasNext();)
		{
			AlterTableQuery atq = (AlterTableQuery)iter.next();
			String tableName = atq.getTableName();

			TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
			PrimaryKeyDefinition pkDef = td.getPrimaryKey();
			List lcols = pkDef.getColumnList();

			List fks = MetaDataUtil.getReferringForeignKeyDefinitions(tableName);
			if(fks == null)
			{
				continue;
			}
			for(Iterator iter2 = fks.iterator(); iter2.hasNext();)
			{
				ForeignKeyDefinition fkDef = (ForeignKeyDefinition) iter2.next();
				Iterator iterator = fkDef.getForeignKeyColumns().iterator();
				List cols = new ArrayList();
				String slaveTable = fkDef.getSlaveTableName();
				while (iterator.hasNext())
				{
					ForeignKeyColumnDefinition fkColDef = (ForeignKeyColumnDefinition)iterator.next();
					String column = fkColDef.getReferencedColumnDefinition().getColumnName();
					cols.add(column);					
				}				
				if(lcols.equals(cols))
				{
					atq = new AlterTableQueryImpl(slaveTable, 7);
					atq.setConstraintName(fkDef.getName());
					alterTabQueries.add(atq);
				}
			}
			
		}
		return alterTabQueries;
	}

	/**
	 * Creates the tables of a CREATE_TABLE list in order. A URL entry reloads a whole dictionary:
	 * its current configuration is removed by name and it is loaded again through MetaDataAccess,
	 * without listener calls. A TableDefinition entry is created under its module between the
	 * listener's pre and post hooks. A false pre result skips it, and a creation failure goes to
	 * handleExceptionForCreateTable, after which the post hook still runs unless the handler
	 * throws.
	 */
	public static void createTables(List changes, PrePostDDChange listener) throws Exception
	{
		Iterator i=changes.iterator();
		while(i.hasNext())
		{
			Object tab=i.next();
			if(tab instanceof URL)
			{
				logger.log(Level.INFO, "Loading the dataDictionary :: " + tab);
				logger.log(Level.INFO, "Removing Entry in MetaDataUtil :: for DataDictionary [" + getDataDictionary( (URL) tab).getName() +"]");
				// The dictionary is parsed here only to obtain its name for removal.
				MetaDataUtil.removeDataDictionaryConfiguration( getDataDictionary( (URL) tab).getName() );
				MetaDataAccess.loadDataDictionary((URL)tab , true);
			}
			else
			{
				boolean canContinue = listener.preInvokeForCreateTable((TableDefinition) tab);
				logger.log(Level.INFO, "Invoked PreInvocation for CreateTable " + ((TableDefinition)tab).getTableName());
				if( ! canContinue )
					continue;
				TableDefinition td = ((TableDefinition)tab);
				String tn = td.getTableName();
				logger.log(Level.INFO, "Removing Entry in MetaDataUtil :: for table [" + td.getTableName() +"]");
				logger.log(Level.INFO, "CREATING the table :: " + tn + " in module " + td.getModuleName());
				try
				{					
					DataAccess.createTable( td.getModuleName(), td);
				}
				catch(Exception e)
				{
					e.printStackTrace();
					listener.handleExceptionForCreateTable(td, e);
				}
				listener.postInvokeForCreateTable(td);
				logger.log(Level.INFO, "Invoked PostInvocation for CreateTable");
			}
		}
	}

	/**
	 * Drops the tables named in a DROP_TABLE list. The names are looked up in TableDetails, so a
	 * name with no row there is skipped without any listener call. The rows are visited sorted on
	 * TABLE_ORDER with the sort flag false, so later-ordered tables come first. Each drop runs
	 * between the listener's pre and post hooks; a false pre result skips the table, and failures
	 * from validation, cleanup or the drop go to handleExceptionForDropTable.
	 */
	public static void dropTables(List changes, PrePostDDChange listener) throws Exception
	{
		String[] modifiedTbs =  new String[changes.size()];
		Iterator i=changes.iterator();
		int index=0;
		while(i.hasNext())
		{
			modifiedTbs[index++] = (String)i.next();
		}
		// An empty list returns before any query is built.
		if(modifiedTbs.length < 1 )
			return;
		SelectQuery modifiedTbsDetails = new SelectQueryImpl(new Table("TableDetails"));
		modifiedTbsDetails.addSelectColumn(new Column(null, "*"));
		Criteria cri = new Criteria(new Column("TableDetails", "TABLE_NAME"), modifiedTbs, Criteria.IN);
		modifiedTbsDetails.setCriteria(cri);
		modifiedTbsDetails.addSortColumn(new SortColumn("TableDetails","TABLE_ORDER",false));
		DataObject dOBJ = DataAccess.get(modifiedTbsDetails);
		Iterator it = dOBJ.getRows(null);		
		while(it.hasNext())
		{
			Row r = (Row)it.next();
			String tName = (String)r.get("TABLE_NAME");
			TableDefinition td = MetaDataUtil.getTableDefinitionByName(tName);
			boolean canContinue = listener.preInvokeForDropTable(td);
			logger.log(Level.INFO, "Invoked PreInvocation for DropTable "+ tName);
			if( ! canContinue )
				continue;
			logger.log(Level.INFO, "Droping the table :: " + tName);
			try
			{	
				// validateForDropTable rejects a table that still has related tables. Only after
				// it passes are the table's DominantTableConfig and ConstituentTable rows deleted,
				// found through the table ID from SBCache, and the table dropped.
				validateForDropTable(tName);	
				Criteria crit = new Criteria( new Column("DominantTableConfig", "DOMINANTTABLEID"), SBCache.getTableID(tName), Criteria.EQUAL );
				DataAccess.delete( crit );
				crit = new Criteria( new Column("ConstituentTable", "TABLEID"), SBCache.getTableID(tName), Criteria.EQUAL );
				DataAccess.delete( crit );
				DataAccess.dropTable(tName, false);
			}
			catch(Exception e)
			{
				e.printStackTrace();
				listener.handleExceptionForDropTable(td, e);
			}
			listener.postInvokeForDropTable(td);
			logger.log(Level.INFO, "Invoked PostInvocation for DropTable");
		}	
	}

	/**
	 * Returns the names of the tables MetaDataUtil reports as related to the given one, excluding
	 * the table itself; the list is empty when there are none.
	 */
	private static List getAllSlaveTables(String tableName) throws MetaDataException
	{
		List allSlaveTableNames = new ArrayList();
		List tabList = MetaDataUtil.getAllRelatedTableDefinitions(tableName);
		if( tabList != null )
		{
			for(int i=0; i<tabList.size(); i++)
			{
				TableDefinition td = (TableDefinition) tabList.get(i);
				String currentTableName =  td.getTableName();
				if( ! tableName.equals( currentTableName ) )
				{
					allSlaveTableNames.add( currentTableName );
				}
			}
		}
		logger.log(Level.FINEST, "Related tables to the table getting dropped {0}", allSlaveTableNames);
		return allSlaveTableNames;
	}

	/**
	 * Throws DataAccessException listing the related tables when the table still has any; for
	 * example, dropping a master that two other tables depend on names both. A MetaDataException
	 * from getModuleNameOfTable or getAllSlaveTables is rewrapped as DataAccessException.
	 */
	private static void validateForDropTable(String tableName) throws Exception
	{
		try
		{
			MetaDataUtil.getModuleNameOfTable(tableName);
			List allSlaveTableNames = getAllSlaveTables( tableName );
			if( allSlaveTableNames != null && allSlaveTableNames.size() > 0 )
			{
				throw new DataAccessException("This table ["+ tableName + "] cannot be dropped because it has these "+ allSlaveTableNames +" tables dependent on it.");
			}
		}
		catch( MetaDataException e )
		{
			throw new DataAccessException( e.getMessage(), e );
		}
	}

	/**
	 * Applies the slots stage by stage in a fixed order: add columns; drop foreign keys, unique
	 * keys, indexes and primary keys; add primary keys; modify primary keys; modify columns; add
	 * indexes and unique keys; create tables; add foreign keys; drop tables; drop columns. Foreign
	 * keys are removed before the keys and indexes they may depend on. The boolean passed to each
	 * stage turns validation on only for adding and modifying columns and for dropping and adding
	 * unique keys. In sync mode no revert lists are passed.
	 */
	public static void applyDDChanges( List changes[], List revertChanges[], PrePostDDChange ddChanges ) throws Exception
	{
		int which = -1;
		try
		{
			which = DataModelUpdateUtil.ADD_COLUMN;
			List alterTableQueries = getListFromArray(changes, DataModelUpdateUtil.ADD_COLUMN);
			List alterTableQueriesRev = getListFromArray(revertChanges, DataModelUpdateUtil.DELETE_COLUMN);
			executeAlterTableQueries(alterTableQueries, syncMetaData ? null : alterTableQueriesRev, ddChanges, true);

			which = DataModelUpdateUtil.DELETE_FK;
			alterTableQueries = getListFromArray(changes, DataModelUpdateUtil.DELETE_FK);
			alterTableQueriesRev = getListFromArray(revertChanges, DataModelUpdateUtil.ADD_FK);
			executeAlterTableQueries(alterTableQueries, syncMetaData ? null : alterTableQueriesRev, ddChanges, false);

			which = DataModelUpdateUtil.DELETE_UK;
			alterTableQueries = getListFromArray(changes, DataModelUpdateUtil.DELETE_UK);
			alterTableQueriesRev = getListFromArray(revertChanges, DataModelUpdateUtil.ADD_UK);
			executeAlterTableQueries(alterTableQueries, syncMetaData ? null : alterTableQueriesRev, ddChanges, true);

			which = DataModelUpdateUtil.DELETE_IDX;
			alterTableQueries = getListFromArray(changes, DataModelUpdateUtil.DELETE_IDX);
			alterTableQueriesRev = getListFromArray(revertChanges, DataModelUpdateUtil.ADD_IDX);
			executeAlterTableQueries(alterTableQueries, syncMetaData ? null : alterTableQueriesRev, ddChanges, false);

			which = DataModelUpdateUtil.DELETE_PK;
			alterTableQueries = getListFromArray(changes, DataModelUpdateUtil.DELETE_PK);
			alterTableQueriesRev = getListFromArray(revertChanges, DataModelUpdateUtil.ADD_PK);
			executeAlterTableQueries(alterTableQueries, syncMetaData ? null : alterTableQueriesRev, ddChanges, false);

			which = DataModelUpdateUtil.ADD_PK;
			alterTableQueries = getListFromArray(changes, DataModelUpdateUtil.ADD_PK);
			alterTableQueriesRev = getListFromArray(revertChanges, DataModelUpdateUtil.DELETE_PK);
			executeAlterTableQueries(alterTableQueries, syncMetaData ? null : alterTableQueriesRev, ddChanges, false);

			// MOD_PK entries are pairs rather than queries, so they go through modifyPrimaryKey.
			which = DataModelUpdateUtil.MOD_PK;
			alterTableQueries = getListFromArray(changes, DataModelUpdateUtil.MOD_PK);
			alterTableQueriesRev = getListFromArray(revertChanges, DataModelUpdateUtil.MOD_PK);
			modifyPrimaryKey(alterTableQueries, ddChanges);

			which = DataModelUpdateUtil.MODIFY_COLUMN;
			alterTableQueries = getListFromArray(changes, DataModelUpdateUtil.MODIFY_COLUMN);
			alterTableQueriesRev = getListFromArray(revertChanges, DataModelUpdateUtil.MODIFY_COLUMN);
			executeAlterTableQueries(alterTableQueries, syncMetaData ? null : alterTableQueriesRev, ddChanges, true);

			which = DataModelUpdateUtil.ADD_IDX;
			alterTableQueries = getListFromArray(changes, DataModelUpdateUtil.ADD_IDX);
			alterTableQueriesRev = getListFromArray(revertChanges, DataModelUpdateUtil.DELETE_IDX);
			executeAlterTableQueries(alterTableQueries, syncMetaData ? null : alterTableQueriesRev, ddChanges, false);

			which = DataModelUpdateUtil.ADD_UK;
			alterTableQueries = getListFromArray(changes, DataModelUpdateUtil.ADD_UK);
			alterTableQueriesRev = getListFromArray(revertChanges, DataModelUpdateUtil.DELETE_UK);
			executeAlterTableQueries(alterTableQueries, syncMetaData ? null : alterTableQueriesRev, ddChanges, true);

			// Table creation follows the column and key changes on existing tables and comes
			// before ADD_FK, so a foreign key to a new table finds its master already created.
			which = DataModelUpdateUtil.CREATE_TABLE;
			alterTableQueries = getListFromArray(changes, DataModelUpdateUtil.CREATE_TABLE);
			alterTableQueriesRev = syncMetaData ? null : getListFromArray(revertChanges, DataModelUpdateUtil.DROP_TABLE);
			createTables(alterTableQueries, ddChanges);

			which = DataModelUpdateUtil.ADD_FK;
			alterTableQueries = getListFromArray(changes, DataModelUpdateUtil.ADD_FK);
			alterTableQueriesRev = getListFromArray(revertChanges, DataModelUpdateUtil.DELETE_FK);
			executeAlterTableQueries(alterTableQueries, syncMetaData ? null : alterTableQueriesRev, ddChanges, false);

			which = DataModelUpdateUtil.DROP_TABLE;
			alterTableQueries = getListFromArray(changes, DataModelUpdateUtil.DROP_TABLE);
			alterTableQueriesRev = syncMetaData ? null : getListFromArray(revertChanges, DataModelUpdateUtil.CREATE_TABLE);
			dropTables(alterTableQueries, ddChanges);

			// Columns are dropped last, after the foreign-key, unique-key, primary-key and index
			// drop stages have run.
			which = DataModelUpdateUtil.DELETE_COLUMN;
			alterTableQueries = getListFromArray(changes, DataModelUpdateUtil.DELETE_COLUMN);
			alterTableQueriesRev = getListFromArray(revertChanges, DataModelUpdateUtil.ADD_COLUMN);
			executeAlterTableQueries(alterTableQueries, syncMetaData ? null : alterTableQueriesRev, ddChanges, false);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Applies MOD_PK pairs, each an Object[] holding a table name and the new key's column array.
	 * The listener's preInvokeForModifyPK can veto a pair. Otherwise DataAccess.modifyPrimaryKey
	 * runs, a failure goes to handleExceptionForModifyPK, and postInvokeForModifyPK follows unless
	 * that handler throws.
	 */
	private static void modifyPrimaryKey( List alterTableQueries, PrePostDDChange ddChanges) throws Exception
	{
		String tableName;
		String[] newPK;
		Object args[];
		for(Iterator iterator =  alterTableQueries.iterator(); iterator.hasNext();)
		{
			args = (Object[])iterator.next();
			tableName = (String)args[0];
			newPK = (String[])args[1];
			logger.log(Level.INFO, "modifying the PK for the table :: [{0}] with the new set of columns [{1}]", new Object[]{tableName, Arrays.asList(newPK) });
			if( ddChanges.preInvokeForModifyPK(tableName, newPK) )
			{
				try
				{
					DataAccess.modifyPrimaryKey( tableName, newPK );
				}
				catch(Exception e)
				{
					e.printStackTrace();
					ddChanges.handleExceptionForModifyPK(tableName, newPK, e);
				}
				ddChanges.postInvokeForModifyPK(tableName, newPK);
			}
			else
			{
				logger.log(Level.INFO, "ddChangeListener returned false hence ignoring this modify PK change"); //No i18n
			}
		}
	}

	/**
	 * Builds a validating DOM parser that reports errors to MetaDataErrorHandler and resolves
	 * entities through MetaDataEntityResolver with public-ID handling on, then parses the URL's
	 * stream.
	 */
	private static Document getDocumentForDD(URL url) throws Exception
	{
		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		documentBuilderFactory.setValidating(true);
		DocumentBuilder parser = documentBuilderFactory.newDocumentBuilder();
		parser.setErrorHandler( new MetaDataErrorHandler());
		MetaDataEntityResolver resolver = new MetaDataEntityResolver();
		resolver.handlePublicID(true);
		parser.setEntityResolver(resolver);
		return parser.parse(url.openStream());
	}

	/**
	 * Returns the list in the given slot, creating and storing an empty ArrayList when the slot is
	 * null. The generators and appliers use this, so arrays can be created with all slots empty,
	 * and a change type with no changes reads as an empty list.
	 */
	private static List getListFromArray(List changes[], int ChangeType)
	{
		List list = changes[ChangeType];
		if(list == null)
		{
			list = new ArrayList( );
			changes[ChangeType] = list;
		}
		return list;
	}

	/**
	 * Turns a string of the form path!/entry into a jar-protocol URL whose file part is made
	 * absolute. For lib/a.jar!/conf/dd.xml, the result wraps the absolute file URL of lib/a.jar
	 * followed by !/conf/dd.xml. The string must contain !/.
	 */
	private static URL getJarURL(String urlDef) throws Exception
	{
		int separatorIndex = urlDef.indexOf("!/");
		File jarFile = new File(urlDef.substring(0, separatorIndex)).getAbsoluteFile();
		return new URL("jar","",jarFile.toURL().toString() + urlDef.substring(separatorIndex) );
	}

	/**
	 * True when the foreign key differs in anything the database stores: the constraint rule
	 * value, the local or referenced columns (compared as sets in both directions), or the master
	 * table name. Column order alone is not a difference.
	 */
	private static boolean isFKModifiedAsPerDB( ForeignKeyDefinition oldFK, ForeignKeyDefinition newFK)
	{
		boolean isFKModifiedAsPerDB = ((oldFK.getConstraints() != newFK.getConstraints()) ||
				(!oldFK.getFkColumns().containsAll(newFK.getFkColumns())) ||
				(!newFK.getFkColumns().containsAll(oldFK.getFkColumns())) ||
				(!oldFK.getFkRefColumns().containsAll(newFK.getFkRefColumns())) ||
				(!newFK.getFkRefColumns().containsAll(oldFK.getFkRefColumns())) ||
				!oldFK.getMasterTableName().equals(newFK.getMasterTableName()) );
		logger.log(Level.INFO, "isFKModifiedAsPerDB :: "+ isFKModifiedAsPerDB);
		return isFKModifiedAsPerDB;
	}

	/**
	 * Adds the attributes kept only in meta-data, bidirectionality and description, to the
	 * database check. Descriptions go through String.valueOf, so two null descriptions compare
	 * equal without a null check.
	 */
	private static boolean isFKModifiedAsPerCache( ForeignKeyDefinition oldFK, ForeignKeyDefinition newFK)
	{
		boolean isFKModifiedAsPerCache = ( isFKModifiedAsPerDB( oldFK, newFK) || 
				(oldFK.isBidirectional() != newFK.isBidirectional() ) || 
				!String.valueOf(oldFK.getDescription()).equals(String.valueOf(newFK.getDescription()))  );
		logger.log(Level.INFO, "isFKModifiedAsPerCache :: " + isFKModifiedAsPerCache);
		return isFKModifiedAsPerCache;
	}

	/**
	 * Builds a code-7 query on the slave table that removes the key by name; code 7 is what
	 * executeAlterTableQueries treats as a foreign-key deletion.
	 */
	private static AlterTableQuery getATQForDeleteFK( ForeignKeyDefinition fk)
	{
		AlterTableQuery atq = new AlterTableQueryImpl( fk.getSlaveTableName(), 7 );
		atq.setConstraintName( fk.getName() );
		return atq;
	}

	/**
	 * Builds a code-6 query on the slave table carrying what is needed to recreate the key: rule,
	 * name, master table, local and referenced columns, and bidirectionality. It is used both for
	 * added keys and as the revert entry for removed ones.
	 */
	private static AlterTableQuery getATQForAddFK( ForeignKeyDefinition oldFk)
	{
		AlterTableQuery atq = new AlterTableQueryImpl( oldFk.getSlaveTableName(), 6 );
		atq.setFKConstraint( oldFk.getConstraints() );
		atq.setConstraintName( oldFk.getName() );
		atq.setFKMasterTableName( oldFk.getMasterTableName() );
		atq.setFKLocalColumns( oldFk.getFkColumns() );
		atq.setFKReferenceColumns( oldFk.getFkRefColumns() );
		atq.setBidirectional( oldFk.isBidirectional() );
		return atq;
	}

	/**
	 * Returns the index names and per-index column lists the database reports for a table. An
	 * entry already in tableNameVsIdxDefsFromDB is returned as is. Otherwise a fresh one is built
	 * from the DB adapter over a connection closed in finally; a null adapter result gives an
	 * empty one.
	 */
	public static IdxDefFromDB fetchIdxDefsFromDB(String tableName) throws Exception
	{
		IdxDefFromDB idxsFromDB = tableNameVsIdxDefsFromDB.get(tableName);

		if(idxsFromDB == null)
		{
			idxsFromDB = new IdxDefFromDB();
			Connection con=null;
			try
			{
				con = RelationalAPI.getInstance().getConnection();
				List indxDefs = RelationalAPI.getInstance().getDBAdapter().getIndexes(con,tableName);
				if (indxDefs != null)
				{
					List cols;
					for (Iterator i = indxDefs.iterator(); i.hasNext();)
					{
						IndexDefinition indDef = (IndexDefinition) i.next();
						String constraintName = indDef.getName();
						cols = new ArrayList( );
						// Columns are copied into a new list per index, so later changes to the
						// returned object do not touch the IndexDefinition's list.
						cols.addAll(indDef.getColumns());
						idxsFromDB.idxNames.add(constraintName);
						idxsFromDB.idxNameVsColNames.put(constraintName, cols);
					}
				}
			}
			finally
			{
				if(con != null) { con.close(); }
			}
			logger.log(Level.INFO, "[{0}]", idxsFromDB);
		}
		return idxsFromDB;
	}

	/**
	 * pos is 1-based: with 2 elements and pos 5, three nulls are appended and index 4 is set.
	 */
	private static void setValueAt(List<String> arr, int pos, String value)
	{
		int listSize = arr.size();
		while(pos > listSize)
		{
			listSize++;
			arr.add(null); //Since the ArrayList doesn't allow to set the value directly to some position if we have only 2 elements in it and we are trying to set the 5th element directly, which is our case here
		}
		arr.set(pos-1, value);
	}

	/**
	 * Sync-mode index diff for one table, against both the old definition and the live database.
	 * Each new index is checked for presence and correct columns in the database, and an index
	 * that is present but wrong is dropped at once with raw SQL. ADD_IDX entries are executable
	 * only when the database lacks the index or had it wrong. DELETE_IDX entries for changed
	 * indexes are never executable, and those for removed indexes are executable only when the
	 * database still has them. No revert entries are produced.
	 */
	public static void syncIDXS(List changes[], TableDefinition oldTD, TableDefinition newTD) throws Exception
	{
		IndexDefinition oldIDX, newIDX;
		List oldIDXS = oldTD.getIndexes();
		List newIDXS = newTD.getIndexes();
		logger.log(Level.INFO, "newIDXS :: "+ newIDXS);

		boolean isIdxPresentInDB, isIdxCorrectInDB;
		IdxDefFromDB  idxsFromDB = fetchIdxDefsFromDB(newTD.getTableName());

		if(newIDXS != null)
		{
			AlterTableQuery atq, oldIdxATQ;
			for(Iterator iter = newIDXS.iterator(); iter.hasNext();)
			{
				newIDX = (IndexDefinition) iter.next();
				atq = getATQForAddIDX(newTD, newIDX);

				// The old definition is looked up by the first 30 characters of the new name, so a
				// 34-character name matches an old index named with its first 30.
				String tmpName = (newIDX.getName().length() > 30 ) ? newIDX.getName().substring(0, 30) : newIDX.getName();
				logger.log(Level.INFO, "Processing the constraintName :: [{0}] from the newIDXs", tmpName );
				oldIDX = oldTD.getIndexDefinitionByName( tmpName );

				isIdxPresentInDB = idxsFromDB.idxNames.contains(atq.getConstraintName());
				// Correctness is List.equals on the column lists, so the same columns in another
				// order count as wrong and lead to a drop and re-add.
				isIdxCorrectInDB = isIdxPresentInDB && idxsFromDB.idxNameVsColNames.get( atq.getConstraintName() ).equals(newIDX.getColumns());
				logger.log(Level.INFO, "isIdxPresentInDB :: [{0}]", isIdxPresentInDB);
				logger.log(Level.INFO, "isIdxCorrectInDB :: [{0}]", isIdxCorrectInDB);

				// The drop happens now, during change generation. The name is also removed from
				// the database set, so the removal loop below no longer sees the index as present.
				if(isIdxPresentInDB && !isIdxCorrectInDB)
				{
					oldIdxATQ = new AlterTableQueryImpl( atq.getTableName(), 11);
					oldIdxATQ.setConstraintName(atq.getConstraintName());
					String dropSql = RelationalAPI.getInstance().getDBAdapter().getSQLGenerator().getSQLForAlterTable(oldIdxATQ);
					executeSQL(dropSql);
					idxsFromDB.idxNames.remove( atq.getConstraintName() );
				}
				// A new index with no old definition is always queued; its isExecutable flag is
				// false only when the database already has the index with the right columns.
				if( oldIDX == null )
				{
					atq.setIsExecutable(  (! isIdxPresentInDB) || (isIdxPresentInDB && ! isIdxCorrectInDB ) );
					getListFromArray(changes, DataModelUpdateUtil.ADD_IDX).add(atq);
					logger.log(Level.INFO, "syncIDXS :: oldIDX not present :: ADD_IDX [{0}] with isExecutable :: "+ atq.isExecutable(), atq);
				}
				else
				{
					if( isIDXModified(oldIDX, newIDX) )
					{
						atq = getATQForDeleteIDX(oldTD, oldIDX);
						atq.setIsExecutable(false);
						getListFromArray(changes, DataModelUpdateUtil.DELETE_IDX).add(atq);
						logger.log(Level.INFO, "syncIDXS :: oldIDX present :: DELETE_IDX [{0}] with isExecutable :: "+ atq.isExecutable(), atq);

						atq = getATQForAddIDX(newTD, newIDX);
						atq.setIsExecutable(  (! isIdxPresentInDB) || (isIdxPresentInDB && ! isIdxCorrectInDB ) );
						getListFromArray(changes, DataModelUpdateUtil.ADD_IDX).add(atq);
						logger.log(Level.INFO, "syncIDXS :: oldIDX present :: ADD_IDX [{0}] with isExecutable :: "+ atq.isExecutable(), atq);
					}
				}
			}
		}

		//Removing the old indexes, which are not present in this newIDXs array.
		logger.log(Level.INFO, "Removing the old indexes");
		// Second pass: old indexes the new definition lacks, matched by the truncated old name,
		// are queued for deletion; each is executable only when the database still reports it.
		if(oldIDXS != null)
		{
			AlterTableQuery atq;
			for(Iterator iter = oldIDXS.iterator(); iter.hasNext();)
			{
				oldIDX = (IndexDefinition) iter.next();
				atq = getATQForDeleteIDX(oldTD, oldIDX);
				String tmpName = (oldIDX.getName().length() > 30 ) ? oldIDX.getName().substring(0, 30) : oldIDX.getName();
				IndexDefinition newIDX1 = newTD.getIndexDefinitionByName( tmpName );
				if(newIDX1 == null)
				{
					logger.log(Level.INFO, "Removing the IDX :: [{0}]", tmpName);
					isIdxPresentInDB = idxsFromDB.idxNames.contains(atq.getConstraintName());
					logger.log(Level.INFO, "isIdxPresentInDB :: [{0}]", isIdxPresentInDB);
					atq.setIsExecutable( isIdxPresentInDB );
					getListFromArray(changes, DataModelUpdateUtil.DELETE_IDX).add(atq);
					logger.log(Level.INFO, "syncIDXS :: removing :: DELETE_IDX [{0}] with isExecutable :: "+ atq.isExecutable(), atq);
				}
			}
		}
	}

	/**
	 * Reads a table's foreign keys from the database into an FKDefFromDB: names, master table,
	 * local and referenced columns, and the rule as a string. The master name is mapped through
	 * tableNameVsActualName, so fillTableNameVsActualNameMap must have run first. An entry already
	 * in tableNameVsFKDefsFromDB is returned without querying. The rule is stored only for the
	 * mysql and mssql db.type values, and mysql is assumed when the property is unset.
	 */
	public static FKDefFromDB fetchFKDefsFromDB(String tableName) throws Exception
	{
		FKDefFromDB fkDefsFromDB = tableNameVsFKDefsFromDB.get(tableName);
		if(fkDefsFromDB != null)
		{
			return fkDefsFromDB;
		}
		fkDefsFromDB = new FKDefFromDB();
		Connection con = null;
		try
		{
			con = RelationalAPI.getInstance().getConnection();
			List fksDefs = RelationalAPI.getInstance().getDBAdapter().getForeignKeys(con,tableName);
			if (fksDefs != null)
			{
				List local, refCols;
				for (Iterator i = fksDefs.iterator(); i.hasNext();)
				{
					ForeignKeyDefinition fkDef = (ForeignKeyDefinition) i.next();
					String fkName = fkDef.getName();
					logger.log(Level.INFO, "fkName :: [{0}]", fkName);
					fkDefsFromDB.fkNames.add(fkName);
					String masterTbName = fkDef.getMasterTableName();
					fkDefsFromDB.fkNameVsMasterTbName.put(fkName, tableNameVsActualName.get(masterTbName) );

					// Entries that share a name have their columns appended to one list, in the
					// order the adapter returns them.
					local = fkDefsFromDB.fkNameVsLocalCols.get(fkName);
					if(local == null)
					{
						local = new ArrayList( );
						fkDefsFromDB.fkNameVsLocalCols.put(fkName, local);
					}
					local.addAll(fkDef.getFkColumns());

					refCols = fkDefsFromDB.fkNameVsRefCols.get(fkName);
					if(refCols == null)
					{
						refCols = new ArrayList( );
						fkDefsFromDB.fkNameVsRefCols.put(fkName, refCols);
					}
					refCols.addAll(fkDef.getFkRefColumns());
					// Only the first entry for a name sets the rule.
					if ( fkDefsFromDB.fkNameVsFKConstraint.get(fkName) == null)
					{
						String dbType = System.getProperty("db.type","mysql");
						if(dbType.equalsIgnoreCase("mysql"))
						{
							logger.log(Level.INFO, "mysql :: FKConstraint :: " + fkDef.getConstraints() );
							fkDefsFromDB.fkNameVsFKConstraint.put(fkName, fkDef.getConstraints()+"");
						}
						else if(dbType.equalsIgnoreCase("mssql"))
						{
							// The adapter's rule value is first mapped to text: 0 is NO ACTION, 1
							// is CASCADE and 2 is SET NULL.
							int int_fkConst = fkDef.getConstraints();
							String fkConst = null;
							switch(int_fkConst)
							{
							case 0:
								fkConst = "NO ACTION";
								break;
							case 1:
								fkConst = "CASCADE";
								break;
							case 2:
								fkConst = "SET NULL";
								break;
							}
							logger.log(Level.INFO, "mssql :: FKConstraint from DBAdapter :: [" + fkConst +"]");

							// Below is the code to get the FK constraint details or rules details from the trigger also.
							String dropTriggersForCascades = "_Trigger";
							// The rule may also appear in the text of a trigger named after the
							// master table with the suffix _Trigger, read from SYSCOMMENTS. The
							// text rows are joined, with newlines turned into spaces, so that one
							// regular expression can scan the whole trigger.
							String sqlToFetchFkConstraintsFromTriggers = "SELECT TEXT FROM SYSCOMMENTS WHERE ID = (SELECT ID FROM SYSOBJECTS WHERE NAME = '"+ masterTbName + dropTriggersForCascades + "')";
							StringBuilder builder = new StringBuilder("");
							String triggerSQL = null;
							Statement st = null;
							ResultSet rs = null;
							try
							{
								st = con.createStatement();
								logger.log(Level.INFO, "sqlToFetchFkConstraintsFromTriggers :: [{0}]", sqlToFetchFkConstraintsFromTriggers);
								rs = st.executeQuery(sqlToFetchFkConstraintsFromTriggers);
								while( rs.next() )
								{
									String txt = rs.getString(1);
									txt = txt.replaceAll("\n", " ");
									builder.append(txt);
								}
								triggerSQL = builder.toString();
								logger.log(Level.INFO, "triggerSQL :: [{0}]", triggerSQL);
								// Patterns for a delete from this table filtered on its first
								// local column (CASCADE) and for an update setting that column to
								// null (SET NULL), allowing any spacing between words.
								// String.matches needs the whole text to match, hence the leading
								// and trailing .*. For example, a trigger containing DELETE FROM
								// ORDERS WHERE CUSTID, for table Orders with first local column
								// CustId, yields CASCADE. A trigger match overrides the adapter's
								// value.
								String sqlToFindCascadeConstraints = "DELETE *FROM *"+ tableName.toUpperCase(Locale.ENGLISH) + " *WHERE *" + fkDefsFromDB.fkNameVsLocalCols.get(fkName).get(0).toUpperCase(Locale.ENGLISH) + ".*" ;
								String sqlToFindSetNullConstraints = "UPDATE *"+ tableName.toUpperCase(Locale.ENGLISH) + " *SET *" + fkDefsFromDB.fkNameVsLocalCols.get(fkName).get(0).toUpperCase(Locale.ENGLISH) + " *= *NULL.*" ;
								if(triggerSQL.toUpperCase(Locale.ENGLISH).matches(".*" + sqlToFindCascadeConstraints))
								{
									fkConst = "CASCADE";
								}
								else if(triggerSQL.toUpperCase(Locale.ENGLISH).matches(".*" + sqlToFindSetNullConstraints))
								{
									fkConst = "SET NULL";
								}
								logger.log(Level.INFO, "mssql :: FKConstraint from Triggers :: [" + fkConst +"]");
							}
							finally
							{
								if( rs != null )	{ rs.close(); }
								if( st != null )	{ st.close(); }
							}
							

							// The text is converted back to the integer rule, written onto the
							// fetched definition, and stored as a string, the same form the mysql
							// branch stores and syncFKS compares with.
							if(fkConst.equalsIgnoreCase("NO ACTION"))
							{
								fkDef.setConstraints(0);
							} 
							else if(fkConst.equalsIgnoreCase("CASCADE"))
							{
								fkDef.setConstraints(1);
							} 
							else if(fkConst.equalsIgnoreCase("SET NULL"))
							{
								fkDef.setConstraints(2);
							}
							else
							{
								throw new IllegalArgumentException("Unknown value set in the FKConstraint :: [" + fkConst +"] for the fkName :: ["+ fkName +"]");
							}
							logger.log(Level.INFO, "mssql :: FKConstraint :: " + fkDef.getConstraints());
							fkDefsFromDB.fkNameVsFKConstraint.put(fkName, fkDef.getConstraints() + "");
						}
					}
				}
			}
		}
		finally
		{
			if(con != null) { con.close(); }
		}
		logger.log(Level.INFO, "[{0}]", fkDefsFromDB);
		return fkDefsFromDB;
	}

	/**
	 * Sync-mode foreign-key diff for one table, against both the old definition and the live
	 * database. A key whose rule, columns or master are wrong in the database is dropped
	 * immediately, and database keys not named in the new definition are dropped immediately with
	 * raw SQL. Queued entries have isExecutable set only when the database needs the change.
	 * Old-definition keys missing from the new one become non-executable DELETE_FK entries. No
	 * revert entries are produced.
	 */
	public static void syncFKS(List changes[], TableDefinition oldTD, TableDefinition newTD) throws Exception
	{
		ForeignKeyDefinition oldFK, newFK;
		List oldFKS = oldTD.getForeignKeyList();
		List newFKS = newTD.getForeignKeyList();

		boolean isFKPresentInDB, isFKCorrectInDB, isFKModifiedAsPerCache;
		AlterTableQuery atq;

		FKDefFromDB fksFromDB = fetchFKDefsFromDB(newTD.getTableName());

		// Full constraint names of the new keys; after the first loop, any database key not in
		// this list is dropped.
		List keptFKNames = new ArrayList();
		if(newFKS != null)
		{
			for(Iterator iter = newFKS.iterator(); iter.hasNext();)
			{
				newFK = (ForeignKeyDefinition) iter.next();

				String tmpName = (newFK.getName().length() > 30 ) ? newFK.getName().substring(0, 30) : newFK.getName();
				oldFK = oldTD.getForeignKeyDefinitionByName( tmpName );
				atq = getATQForAddFK(newFK);
				keptFKNames.add(atq.getConstraintName());
				logger.log(Level.INFO, "Processing the FK :: [{0}]", tmpName);

				isFKPresentInDB = fksFromDB.fkNames.contains(atq.getConstraintName());
				logger.log(Level.INFO, "isFKPresentInDB :: [{0}]", isFKPresentInDB);
				// Correct means the same rule string, the same local and referenced columns
				// compared as sets, and the same master table name, all looked up under the
				// truncated name.
				isFKCorrectInDB = (isFKPresentInDB
						&& fksFromDB.fkNameVsFKConstraint.get(tmpName).equals(newFK.getConstraints()+"")
						&& fksFromDB.fkNameVsLocalCols.get(tmpName).containsAll(newFK.getFkColumns())
						&& fksFromDB.fkNameVsRefCols.get(tmpName).containsAll(newFK.getFkRefColumns())
						&& newFK.getFkColumns().containsAll(fksFromDB.fkNameVsLocalCols.get(tmpName))
						&& newFK.getFkRefColumns().containsAll(fksFromDB.fkNameVsRefCols.get(tmpName))
						&& fksFromDB.fkNameVsMasterTbName.get( tmpName ).equals(newFK.getMasterTableName()) );

				logger.log(Level.INFO, "isFKCorrectInDB :: [{0}]", isFKCorrectInDB);
				// A wrong key is dropped now through RelationalAPI and removed from the database
				// name list, so the later sweep does not drop it a second time.
				if(isFKPresentInDB && ! isFKCorrectInDB )
				{
					AlterTableQuery oldFKATQ = new AlterTableQueryImpl( atq.getTableName(), 7 );
					oldFKATQ.setConstraintName( atq.getConstraintName() );

					String dropSql = RelationalAPI.getInstance().getDBAdapter().getSQLGenerator().getSQLForAlterTable(oldFKATQ);

					logger.log(Level.INFO, "isFKPresentInDB && !isFKCorrectInDB :: [{0}]", dropSql);
					RelationalAPI.getInstance().alterTable(oldFKATQ);
					fksFromDB.fkNames.remove( tmpName );
				}
				if( oldFK == null )
				{
					atq.setIsExecutable( (! isFKPresentInDB) || (isFKPresentInDB && ! isFKCorrectInDB ) );
					atq.setTableDefinition(newTD);
					getListFromArray(changes, DataModelUpdateUtil.ADD_FK).add(atq);
					logger.log(Level.INFO, "syncFKS :: inside if :: ADD_FK [{0}] with isExecutable :: "+ atq.isExecutable(), atq);
				}
				else
				{
					// For a key present in both definitions, a change is queued when the database
					// needs it or the meta-data attributes differ. The delete is never executable,
					// and the add is executable only when the database needs it. Example: if only
					// the description changed and the database key is correct, both entries are
					// non-executable.
					boolean isUpdatable = ((! isFKPresentInDB) || (isFKPresentInDB && ! isFKCorrectInDB));

					isFKModifiedAsPerCache = isFKModifiedAsPerCache(oldFK, newFK);
					if(isUpdatable || isFKModifiedAsPerCache)
					{
						atq = getATQForDeleteFK( oldFK );
						atq.setIsExecutable(false);
						atq.setTableDefinition(oldTD);
						getListFromArray(changes, DataModelUpdateUtil.DELETE_FK).add( atq );
						logger.log(Level.INFO, "syncFKS :: inside else :: DELETE_FK [{0}] with isExecutable :: "+ atq.isExecutable(), atq);

						atq = getATQForAddFK( newFK );
						atq.setIsExecutable( isUpdatable );
						atq.setTableDefinition(newTD);
						getListFromArray(changes, DataModelUpdateUtil.ADD_FK).add( atq );
						logger.log(Level.INFO, "syncFKS :: inside else :: ADD_FK [{0}] with isExecutable :: "+ atq.isExecutable(), atq);
					}
				}
			}
		}

		logger.log(Level.INFO, "Dropping any other FKs which are not present in the xml");
		logger.log(Level.INFO, "fkNames :: "+ fksFromDB.fkNames);

		String grabbedFkName;
		// iter.remove keeps fksFromDB.fkNames in step with the keys just dropped.
		for(Iterator iter = fksFromDB.fkNames.iterator(); iter.hasNext();)
		{
			grabbedFkName = (String) iter.next();
			logger.log(Level.INFO, "fkName :: [{0}]", grabbedFkName );
			if( !keptFKNames.contains( grabbedFkName ) )
			{
				AlterTableQuery oldFKATQ = new AlterTableQueryImpl( newTD.getTableName(), 7 );
				oldFKATQ.setConstraintName( grabbedFkName );
				String dropSql = RelationalAPI.getInstance().getDBAdapter().getSQLGenerator().getSQLForAlterTable(oldFKATQ);
				logger.log(Level.INFO, "Going to execute the SQL :: [{0}]", dropSql);
				executeSQL(dropSql);
				iter.remove();
			}
		}

		logger.log(Level.INFO, "Removing the FKs which are present in meta-data and not in old data-dictionary.xml");
		// Here the new definition is searched by the full old name, not by a truncated one.
		if(oldFKS != null)
		{
			for(Iterator iter = oldFKS.iterator(); iter.hasNext(); )
			{
				oldFK = (ForeignKeyDefinition) iter.next();
				ForeignKeyDefinition fkDef = newTD.getForeignKeyDefinitionByName( oldFK.getName() );
				if(fkDef == null)
				{
					atq = getATQForDeleteFK(oldFK);
					atq.setIsExecutable(false);
					atq.setTableDefinition(oldTD);
					getListFromArray(changes, DataModelUpdateUtil.DELETE_FK).add(atq);
					logger.log(Level.INFO, "syncFKS :: removing fks :: DELETE_FK [{0}] with isExecutable :: "+ atq.isExecutable(), atq);
				}
			}
		}
	}

	/**
	 * Logs a table's structure, read from the database once. For mysql it runs SHOW CREATE TABLE
	 * and flattens the returned text onto one line; for mssql it returns without reading or
	 * logging; any other db.type raises RuntimeException. The text is kept in
	 * printTableStructures, so later calls only log it.
	 */
	private static void printTableStructure(String tableName) throws Exception
	{
		String tableStructure = printTableStructures.get(tableName);
		if(tableStructure == null)
		{
			Connection con = null;
			Statement st = null;
			ResultSet rs = null;
			try
			{
				con = RelationalAPI.getInstance().getConnection();
				st = con.createStatement();
				String dbType = System.getProperty("db.type","mysql");
				if(dbType.equalsIgnoreCase("mysql"))
				{
					rs = st.executeQuery("SHOW CREATE TABLE `"+ tableName + "`");
				}
				else if(dbType.equalsIgnoreCase("mssql"))
				{
					return;
				}
				else
				{
					throw new RuntimeException("Unknown value set for dbType");
				}
				String temp = "";
				while( rs.next() )
				{
					// Column 2 of the result holds the create statement; newlines are removed and
					// runs of spaces collapsed.
					tableStructure = rs.getString(2);
					tableStructure = tableStructure.replaceAll("\n", "");
					tableStructure = tableStructure.replaceAll(",  ", ", ");
					tableStructure = tableStructure.replaceAll("  ", "");
					temp = temp + tableStructure;
				}
				printTableStructures.put(tableName, temp);
			}
			finally
			{
				if( rs != null )	{ rs.close(); }
				if( st != null )	{ st.close(); }
				if( con != null )	{ con.close(); }
			}
		}
		logger.log(Level.INFO, "Table Structure for [{0}] is [{1}]", new Object[]{tableName, tableStructure});
	}

	/**
	 * Runs one SQL statement on its own connection, closing the statement and connection even on
	 * failure.
	 */
	private static void executeSQL(String sql) throws Exception
	{
		Connection con = null;
		Statement st = null;
		try
		{
			con = RelationalAPI.getInstance().getConnection();
			st = con.createStatement();
			logger.log(Level.INFO, "Going to execute :: [{0}]", sql);
			st.execute(sql);
		}
		finally
		{
			if(st != null)	{ st.close(); }
			if(con != null) { con.close(); }
		}

	}

	/**
	 * Definition-against-definition foreign-key diff with revert entries. A new key with no old
	 * match (by truncated name) becomes ADD_FK with a DELETE_FK revert. A changed key becomes an
	 * add of the new key and a delete of the old one, each mirrored in revertChanges, all
	 * executable only when isFKModifiedAsPerDB finds a database-relevant difference. An old key
	 * with no new key whose truncated name equals its name becomes DELETE_FK with an ADD_FK
	 * revert.
	 */
	public static void alterFKS(List changes[], List revertChanges[], TableDefinition oldTD, TableDefinition newTD) throws Exception
	{
		ForeignKeyDefinition oldFK, newFK;
		List oldFKS = oldTD.getForeignKeyList();
		List newFKS = newTD.getForeignKeyList();

		boolean isFKModifiedAsPerDB, isFKModifiedAsPerCache;
		AlterTableQuery atq;

		if(newFKS != null)
		{
			for(Iterator iter = newFKS.iterator(); iter.hasNext();)
			{
				newFK = (ForeignKeyDefinition) iter.next();
				String tmpName = (newFK.getName().length() > 30 ) ? newFK.getName().substring(0, 30) : newFK.getName();
				oldFK = oldTD.getForeignKeyDefinitionByName( tmpName );
				if( oldFK == null )
				{
					atq = getATQForAddFK(newFK);
					atq.setTableDefinition(newTD);
					getListFromArray(changes, DataModelUpdateUtil.ADD_FK).add(atq);
					getListFromArray(revertChanges, DataModelUpdateUtil.DELETE_FK).add( getATQForDeleteFK(newFK) );
				}
				else
				{
					isFKModifiedAsPerDB = isFKModifiedAsPerDB(oldFK, newFK);
					isFKModifiedAsPerCache = (isFKModifiedAsPerDB || isFKModifiedAsPerCache(oldFK, newFK) );

					if(isFKModifiedAsPerCache)
					{
						atq = getATQForAddFK( newFK );
						// Example: if only bidirectionality changed, the four entries are recorded
						// but none is executable.
						atq.setIsExecutable( isFKModifiedAsPerDB );
						atq.setTableDefinition(newTD);
						getListFromArray(changes, DataModelUpdateUtil.ADD_FK).add( atq );
						atq = getATQForDeleteFK( newFK );
						atq.setIsExecutable( isFKModifiedAsPerDB );
						getListFromArray(revertChanges, DataModelUpdateUtil.DELETE_FK).add( atq );

						atq = getATQForDeleteFK( oldFK );
						atq.setIsExecutable( isFKModifiedAsPerDB );
						atq.setTableDefinition(oldTD);
						getListFromArray(changes, DataModelUpdateUtil.DELETE_FK).add( atq );
						atq = getATQForAddFK( oldFK );
						atq.setIsExecutable( isFKModifiedAsPerDB );
						getListFromArray(revertChanges, DataModelUpdateUtil.ADD_FK).add( atq );
					}
				}
			}
		}

		if(oldFKS != null)
		{
			for(Iterator iter = oldFKS.iterator(); iter.hasNext(); )
			{
				oldFK = (ForeignKeyDefinition) iter.next();
				boolean found = false;
				if( newTD.getForeignKeyList() != null )
				{
					ForeignKeyDefinition fkDef;
					for(Iterator iterator = newTD.getForeignKeyList().iterator(); ! found && iterator.hasNext(); )
					{
						fkDef = (ForeignKeyDefinition) iterator.next();
						String tmpName = (fkDef.getName().length() > 30 ) ? fkDef.getName().substring(0, 30) : fkDef.getName();
						// Old names are compared with the new names cut to 30 characters, the same
						// form used for the lookups above.
						found = ( tmpName ).equals( oldFK.getName() );
					}
				}
				if(! found)
				{
					atq = getATQForDeleteFK(oldFK);
					atq.setTableDefinition(oldTD);
					getListFromArray(changes, DataModelUpdateUtil.DELETE_FK).add(atq);
					getListFromArray(revertChanges, DataModelUpdateUtil.ADD_FK).add( getATQForAddFK(oldFK) );
				}
			}
		}
	}

	////////////// Processing UK's /////////////////

	private static boolean isUKModified(UniqueKeyDefinition oldUK, UniqueKeyDefinition newUK)
	{
		// True when the names differ or the column sets differ in either direction. The full new
		// name is compared, so a new name longer than 30 characters, which was matched by its
		// first 30, counts as modified.
		List oldCols = oldUK.getColumns();
		List newCols = newUK.getColumns();

		return ( !oldUK.getName().equals( newUK.getName()) ||
				!oldCols.containsAll(newCols) ||
				! newCols.containsAll(oldCols) );
	}

	/**
	 * Builds a code-4 query with the unique columns and name; alterUKS records it for added keys
	 * and as the revert of removed ones.
	 */
	private static AlterTableQuery getATQForAddUK(TableDefinition td, UniqueKeyDefinition oldUK)
	{
		AlterTableQuery atq = new AlterTableQueryImpl( td.getTableName(), 4 );

		atq.setUniqueCols( oldUK.getColumns() );
		atq.setConstraintName( oldUK.getName() );

		return atq;
	}

	/**
	 * Builds a code-5 query that names the key to remove; alterUKS records it for removed keys and
	 * as the revert of added ones.
	 */
	private static AlterTableQuery getATQForDeleteUK(TableDefinition td, UniqueKeyDefinition oldUK)
	{
		AlterTableQuery atq = new AlterTableQueryImpl( td.getTableName(), 5);
		atq.setConstraintName( oldUK.getName() );

		return atq;
	}

	/**
	 * Unique-key diff with revert entries, the same shape as alterIDXS. Keys only in the new
	 * definition are added. A modified key gets an add of the new key and a delete of the old one.
	 * Old keys with no new key whose truncated name equals theirs are deleted. Each entry has its
	 * opposite in revertChanges.
	 */
	public static void alterUKS(List changes[], List revertChanges[], TableDefinition oldTD, TableDefinition newTD) throws Exception
	{
		List oldUKS = oldTD.getUniqueKeys(), newUKS = newTD.getUniqueKeys();
		UniqueKeyDefinition oldUK, newUK;
		if(newUKS != null)
		{
			for(Iterator iter = newUKS.iterator(); iter.hasNext();)
			{
				newUK = (UniqueKeyDefinition) iter.next();
				String tmpName = (newUK.getName().length() > 30 ) ? newUK.getName().substring(0, 30) : newUK.getName();
				oldUK = oldTD.getUniqueKeyDefinitionByName( tmpName );
				if( oldUK == null )
				{
					getListFromArray(changes, DataModelUpdateUtil.ADD_UK).add( getATQForAddUK(newTD, newUK) );
					getListFromArray(revertChanges, DataModelUpdateUtil.DELETE_UK).add( getATQForDeleteUK(newTD, newUK) );
				}
				else
				{
					if( isUKModified(oldUK, newUK) )
					{
						getListFromArray(changes, DataModelUpdateUtil.ADD_UK).add( getATQForAddUK(newTD, newUK) );
						getListFromArray(revertChanges, DataModelUpdateUtil.DELETE_UK).add( getATQForDeleteUK(newTD, newUK) );

						getListFromArray(changes, DataModelUpdateUtil.DELETE_UK).add( getATQForDeleteUK(oldTD, oldUK) );
						getListFromArray(revertChanges, DataModelUpdateUtil.ADD_UK).add( getATQForAddUK(oldTD, oldUK) );
					}
				}
			}
		}
		if(oldUKS != null)
		{
			for(Iterator iter = oldUKS.iterator(); iter.hasNext();)
			{
				oldUK = (UniqueKeyDefinition) iter.next();
				boolean found = false;
				if(newTD.getUniqueKeys() != null)
				{
					for(Iterator iterator = newTD.getUniqueKeys().iterator(); ! found && iterator.hasNext(); )
					{
						UniqueKeyDefinition ukDef = (UniqueKeyDefinition) iterator.next();
						String tmpName = (ukDef.getName().length() > 30 ) ? ukDef.getName().substring(0, 30) : ukDef.getName();
						found = ( tmpName ).equals( oldUK.getName() );
					}
				}
				if( ! found )
				{
					getListFromArray(changes, DataModelUpdateUtil.DELETE_UK).add( getATQForDeleteUK(oldTD, oldUK) );
					getListFromArray(revertChanges, DataModelUpdateUtil.ADD_UK).add( getATQForAddUK(oldTD, oldUK) );
				}
			}
		}
	}

	////////////// Processing IDX's /////////////////

	private static boolean isIDXModified(IndexDefinition oldIDX, IndexDefinition newIDX)
	{
		// Same rule as for unique keys: names are compared in full, and columns are compared as
		// sets in both directions.
		List oldCols = oldIDX.getColumns();
		List newCols = newIDX.getColumns();

		return ( !oldIDX.getName().equals( newIDX.getName()) ||
				!oldCols.containsAll(newCols) ||
				! newCols.containsAll(oldCols) );
	}

	/**
	 * Builds a code-10 query with the index columns and name.
	 */
	private static AlterTableQuery getATQForAddIDX(TableDefinition td, IndexDefinition oldIDX)
	{
		AlterTableQuery atq = new AlterTableQueryImpl( td.getTableName(), 10 );

		atq.setIndexColumns(  oldIDX.getColumns() );
		atq.setConstraintName( oldIDX.getName() );

		return atq;
	}

	/**
	 * Builds a code-11 query naming the index to remove; syncIDXS uses the same code for its
	 * immediate drops.
	 */
	private static AlterTableQuery getATQForDeleteIDX(TableDefinition td, IndexDefinition oldIDX)
	{
		AlterTableQuery atq = new AlterTableQueryImpl( td.getTableName(), 11);
		atq.setConstraintName( oldIDX.getName() );

		return atq;
	}

	/**
	 * Definition-against-definition index diff with revert entries. Indexes are matched by the
	 * first 30 characters of the new name, and each recorded change has its opposite recorded in
	 * revertChanges.
	 */
	public static void alterIDXS(List changes[], List revertChanges[], TableDefinition oldTD, TableDefinition newTD) throws Exception
	{
		IndexDefinition oldIDX, newIDX;
		List oldIDXS = oldTD.getIndexes();
		List newIDXS = newTD.getIndexes();

		if(newIDXS != null)
		{
			for(Iterator iter = newIDXS.iterator(); iter.hasNext();)
			{
				newIDX = (IndexDefinition) iter.next();
				String tmpName = (newIDX.getName().length() > 30 ) ? newIDX.getName().substring(0, 30) : newIDX.getName();
				oldIDX = oldTD.getIndexDefinitionByName( tmpName );
				if( oldIDX == null )
				{
					getListFromArray(changes, DataModelUpdateUtil.ADD_IDX).add( getATQForAddIDX(newTD, newIDX) );
					getListFromArray(revertChanges, DataModelUpdateUtil.DELETE_IDX).add( getATQForDeleteIDX(newTD, newIDX) );
				}
				else
				{
					if( isIDXModified(oldIDX, newIDX) )
					{
						getListFromArray(changes, DataModelUpdateUtil.ADD_IDX).add( getATQForAddIDX(newTD, newIDX) );
						getListFromArray(revertChanges, DataModelUpdateUtil.DELETE_IDX).add( getATQForDeleteIDX(newTD, newIDX) );

						getListFromArray(changes, DataModelUpdateUtil.DELETE_IDX).add( getATQForDeleteIDX(oldTD, oldIDX) );
						getListFromArray(revertChanges, DataModelUpdateUtil.ADD_IDX).add( getATQForAddIDX(oldTD, oldIDX) );
					}
				}
			}
		}
		if(oldIDXS != null)
		{
			for(Iterator iter = oldIDXS.iterator(); iter.hasNext();)
			{
				oldIDX = (IndexDefinition) iter.next();
				boolean found = false;
				if(newIDXS != null)
				{
					for(Iterator iterator = newIDXS.iterator(); ! found && iterator.hasNext(); )
					{
						IndexDefinition idxDef = (IndexDefinition) iterator.next();
						String tmpName = idxDef.getName();
						tmpName = (tmpName.length() > 30 ) ? tmpName.substring(0, 30) : tmpName;
						found = ( tmpName ).equals( oldIDX.getName() );
					}
				}
				if( ! found )
				{
					getListFromArray(changes, DataModelUpdateUtil.DELETE_IDX).add( getATQForDeleteIDX(oldTD, oldIDX) );
					getListFromArray(revertChanges, DataModelUpdateUtil.ADD_IDX).add( getATQForAddIDX(oldTD, oldIDX) );
				}
			}
		}
	}

	////////////// Processing AV's /////////////////

	private static boolean isAVEquals(AllowedValues oldAV, AllowedValues newAV)
	{
		// Compares allowed-value restrictions. Both null is equal; exactly one null is not.
		// Otherwise the hash codes of from-value, to-value, value list and pattern are compared
		// position by position. Two non-null value lists are instead compared by size and
		// membership, so [a, b] equals [b, a].
		if( newAV == null && oldAV == null )
		{
			return true;
		}
		if( (oldAV != null && newAV == null) || (newAV != null && oldAV == null) )
		{
			return false;
		}
		int[] oldAVCode = getAVHashCode(oldAV);
		int[] newAVCode = getAVHashCode(newAV);

		int i;
		for(i=0; i<oldAVCode.length; i++)
		{
			if(i == 2 && (oldAV.getValueList() != null) && (newAV.getValueList() != null) )
			{
				if(oldAV.getValueList().size() != newAV.getValueList().size())
				{
					return false;
				}
				for(Iterator iter = oldAV.getValueList().iterator(); iter.hasNext(); )
				{
					Object oldAllowedValue = iter.next();
					if(! newAV.getValueList().contains(oldAllowedValue))
					{
						return false;
					}
				}
			}
			else if(oldAVCode[i] != newAVCode[i])
			{
				// On a mismatch, each position's pair of codes is logged at FINE to show which
				// part differs.
				for(int a=0; a<oldAVCode.length; a++)
				{					
					logger.log(Level.FINE, "oldHash[" + a + "] != newHash[" + a + "] : = " + oldAVCode[a] + " != " + newAVCode[a]);
				}
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns four hash codes in a fixed order: from-value, to-value, value list, pattern; -1
	 * marks a null part. isAVEquals relies on this order, treating position 2 as the value list.
	 */
	private static int[] getAVHashCode(AllowedValues av)
	{
		int[] avCode = new int[4];
		avCode[0] = (av.getFromVal() != null) ? av.getFromVal().hashCode() : -1;
		avCode[1] = ( av.getToVal() != null) ? av.getToVal().hashCode() : -1;
		avCode[2] = ( av.getValueList() != null) ? av.getValueList().hashCode() : -1;
		avCode[3] = ( av.getPattern() != null) ? av.getPattern().hashCode() : -1;

		return avCode;
	}

	/**
	 * Builds a code-2 modify query carrying the new column's type, length, nullability and
	 * non-null default. The query is added to the MODIFY_COLUMN slot only when one of those
	 * differs from the old column. Defaults are compared by their string forms, so two nulls
	 * compare equal. Different allowed values raise DataAccessException. The slot is indexed
	 * directly, so changes[MODIFY_COLUMN] must already hold a list.
	 */
	private static void genBasedOncolumn(List changes[], ColumnDefinition oldCD, TableDefinition oldTD, ColumnDefinition newCD, TableDefinition newTD) throws Exception
	{
		boolean flag = false;
		AlterTableQuery atq = new AlterTableQueryImpl( newCD.getTableName(), newCD.getColumnName(), 2 );

		String newColumnDataType = newCD.getDataType();
		atq.setDataType(newColumnDataType);
		if ( !newCD.getDataType().equals(oldCD.getDataType()) )
		{
			flag = true;
		}
		atq.setMaxLength( newCD.getMaxLength() );
		if ( newCD.getMaxLength() != oldCD.getMaxLength() )
		{
			flag = true;
		}
		if(newCD.isNullable() != oldCD.isNullable())
		{
			flag = true;
		}
		atq.setNullable(newCD.isNullable() );
		if( ! ("" + newCD.getDefaultValue()).equals( "" + oldCD.getDefaultValue()) )
		{
			flag = true;
		}
		if(newCD.getDefaultValue() != null)
		{
			atq.setDefaultValue(newCD.getDefaultValue());
		}
		if( ! isAVEquals( oldCD.getAllowedValues(), newCD.getAllowedValues() ) )
		{
			throw new DataAccessException("Allowed values cannot be set while adding column :  newCol" + newCD + " old col " + oldCD);
		}

		if(flag)
		{
			changes[DataModelUpdateUtil.MODIFY_COLUMN].add( atq );
		}		
	}

	/**
	 * Checks an alter query against the meta-data and the current data before it is applied;
	 * failures are reported as MetaDataExceptions. The table must be known to MetaDataUtil.
	 * getModifiedValues gives per-attribute flags: the checks read index 3 together with the
	 * default value, index 4 with nullability, and index 5 with uniqueness.
	 */
	static void validateAlterTableQuery(AlterTableQuery atq) throws MetaDataException, SQLException, DataAccessException
	{
		try
		{
			atq.validate();
		}
		catch(QueryConstructionException e)
		{
			throw new MetaDataException(e.getMessage());
		}		
		String tableName = atq.getTableName();
		String columnName = atq.getColumnName();
		TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
		int operationType = atq.getOperationType();
		ColumnDefinition oldCol = td.getColumnDefinitionByName(columnName);
		String constraintName = atq.getConstraintName();
		int[] isModifiedCheck = atq.getModifiedValues();

		long rowCount = 0, distinctCount = 0, colCount = 0;
		switch(operationType)
		{
		// A new foreign key needs an existing master table. It must not repeat an existing key to
		// the same master over the same set of local columns, and both column lists must be
		// non-empty. Each local column must share its data type with the reference column in the
		// same position: local [A, B] against reference [X, Y] compares A with X and B with Y.
		case 6:
		{
			String masterTableName = atq.getFKMasterTableName();
			TableDefinition masterTD = MetaDataUtil.getTableDefinitionByName(masterTableName);
			List Lcolumns_Ref = atq.getFKLocalColumns();
			List Rcolumns_Master = atq.getFKReferenceColumns();
			if(masterTD == null)
			{
				throw new MetaDataException("No such table exists with the name :: " + masterTableName);
			}

			List oldfkList = td.getForeignKeyList();
			if(oldfkList != null)
			{
				for(Iterator iter = oldfkList.iterator(); iter.hasNext();)
				{
					ForeignKeyDefinition fkDef = (ForeignKeyDefinition) iter.next();
					if(fkDef.getMasterTableName().equals(masterTableName))
					{
						List cols = new ArrayList();
						for( Iterator iterator = fkDef.getForeignKeyColumns().iterator(); iterator.hasNext(); )
						{
							ForeignKeyColumnDefinition fkColDef = (ForeignKeyColumnDefinition) iterator.next();
							cols.add( fkColDef.getLocalColumnDefinition().getColumnName() );
						}

						if(cols.size() == Lcolumns_Ref.size() && cols.containsAll(Lcolumns_Ref))
						{
							throw new MetaDataException("A ForeignKey for the same set of columns - " + cols + " between the table - [" + tableName + "] and ["+masterTableName+"] already exists");
						}
					}
				}
			}
			if(Lcolumns_Ref.size() == 0 || Rcolumns_Master.size() == 0)
			{
				throw new MetaDataException("Either LocalColumns or ReferenceColumns is empty.");
			}
			// Iteration follows the local list, taking the next reference column for each local
			// column.
			for(Iterator l = Lcolumns_Ref.iterator(), r = Rcolumns_Master.iterator(); l.hasNext(); )
			{
				String col_l = (String) l.next();
				String col_r = (String) r.next();
				ColumnDefinition lColDef = td.getColumnDefinitionByName(col_l);
				ColumnDefinition rColDef = masterTD.getColumnDefinitionByName(col_r);
				String l_dataType = lColDef.getDataType();
				String r_dataType = rColDef.getDataType();
				if( ! l_dataType.equals(r_dataType) )
				{
					throw new MetaDataException("local column : " + col_l + " - data-type - [" + l_dataType +"] differs from the reference column : " + col_r + " - data-type - [" + r_dataType+"]");
				}
			}
			break;
		}
		case 8:
		case 9:
		case 10:
		case 11:
		{
			throw new MetaDataException("Not yet implemented");
		}
		// Adding a column (the code getATQForAddColumn builds) requires a new name. If the table
		// already has rows, a unique column with a set default is refused, since every existing
		// row would receive that one value, and a non-nullable column needs a default. A unique
		// column without a constraint name is given tableName_UK plus the current unique-key
		// count, so Orders with two unique keys gets Orders_UK2.
		case 1:
		{
			if(oldCol != null)
			{
				throw new MetaDataException("A column with this name : " + columnName + " already exists in this table : " + tableName);
			}
			// Only the row count is needed here, so no column is passed.
			long[] firstRow = getFirstRowFromDB(tableName, null);
			if ( firstRow[0] > 0 )
			{
				if( isModifiedCheck[5] == 1 &&	atq.isUnique() && 
				    isModifiedCheck[3] == 1 && atq.getDefaultValue() != null)
				{
					throw new MetaDataException("Since the table "+tableName+" already contains rows, a new unique column cannot be added.");
				}
				if( isModifiedCheck[4] == 1 && 
				    ( ! atq.isNullable() ) &&
				    ( (isModifiedCheck[3] == 0) || (isModifiedCheck[3] == 1 && atq.getDefaultValue() == null) ) )
				{
					throw new MetaDataException("The default value should be set for adding a non-nullable column. TableName - "+tableName+" ColumnName - "+columnName);
				}
			}
			if( atq.isUnique() && 
				( (constraintName == null) || (constraintName.equals("")) ) )
			{
				List uKeys = td.getUniqueKeys();
				constraintName = tableName +"_UK"+((uKeys == null) ? 0 : uKeys.size()); //NO I18N
				atq.setConstraintName(constraintName);
			}
			break;
		}
		// Removing a foreign key: the key must exist on this table, and a table that is part of a
		// personality keeps its keys.
		case 7:
		{
			ForeignKeyDefinition fk = td.getForeignKeyDefinitionByName(atq.getConstraintName() );
			if(fk == null)
			{
				throw new MetaDataException("No foreign key exists with this name [" + atq.getConstraintName() + "] in this table + ["+tableName+"]");
			}
			if( PersonalityConfigurationUtil.isPartOfPersonality( tableName ) )
			{
				throw new MetaDataException("This foreign key cannot be removed, since the table is participating in a personality");
			}
			break;
		}
		// For the unique-key code, the column set must differ from the primary key's and from each
		// existing unique key's, compared as sets.
		case 4:
		{
			List oldPKCols = td.getPrimaryKey().getColumnList();
			List newPKCols = atq.getUniqueCols();
			if(newPKCols.containsAll(oldPKCols) && oldPKCols.containsAll(newPKCols))
			{
				throw new MetaDataException("Already the primary key is defined for this same set of columns :: "+ newPKCols);
			}

			List uKeys = td.getUniqueKeys();
			if(uKeys != null && uKeys.size() > 0)
			{
				for(Iterator iter = uKeys.iterator(); iter.hasNext();)
				{
					UniqueKeyDefinition ukDef = (UniqueKeyDefinition) iter.next();
					List uCols = ukDef.getColumns();
					if(newPKCols.containsAll(uCols) && uCols.containsAll(newPKCols))
					{
						throw new MetaDataException("Already a unique key with the name [" + ukDef.getName() +"], is defined for this same set of columns :: "+ newPKCols);
					}
				}
			}
			break;
		}
		// Modifying a column (the code alterColumns builds for shared columns). An empty table
		// accepts any change. Otherwise the counts of rows, distinct non-null values and non-null
		// values decide. The length cannot shrink, the data type may change only if every value is
		// null, the column can become non-nullable only if it has no nulls, and it can become
		// unique only if its non-null values are distinct. Example: a table of 10 rows with 8
		// non-null values cannot be made non-nullable.
		case 2:
		{
			if(oldCol == null)
			{
				throw new MetaDataException("Column with this name - " + columnName + " doesnot exists in this table - " + tableName);
			}

			long colCountArr[] = getFirstRowFromDB(tableName, columnName);
			rowCount = colCountArr[0]; 
			distinctCount = colCountArr[1]; 
			colCount = colCountArr[2];

			if( rowCount == 0 ) {	}
			else 
			{					
				if( oldCol.getMaxLength() > atq.getMaxLength() )
				{
					throw new MetaDataException("Maximum size of a column cannot be reduced, when the table is not empty -- tableName : "+ tableName + " -- columnName : " + columnName);
				}
				if( ( !oldCol.getDataType().equals( atq.getDataType() ) ) && ( colCount != 0) )
				{
					throw new MetaDataException("Datatype of a column can be changed only when the column is empty -- tableName : "+tableName+" -- columnName : " + columnName);
				}
				if( ( oldCol.isNullable() && ! atq.isNullable() ) && ( colCount != rowCount) )
				{
					throw new MetaDataException("Since the column - " + columnName +" of table - "+ tableName +" already contains null values, this column cannot be altered to a non-nullable column");
				}
				if( ( ! oldCol.isUnique() ) && atq.isUnique() && ( colCount != distinctCount ) )
				{
					throw new MetaDataException("This column - "+ columnName +" of table - "+ tableName +" cannot be altered to unique column, since this column already contains some duplicate values");
				}
			}
			break;
		}
		}
	}

	/**
	 * Runs one aggregate query and returns its values in select order. With no column the result
	 * is [COUNT(*)]; with a column it is [COUNT(*), COUNT(DISTINCT column), COUNT(column)], where
	 * the last two count non-null values only, as SQL aggregates do. A null value becomes 0. The
	 * data set and connection are closed in finally, and close failures are printed rather than
	 * thrown.
	 */
	static long[] getFirstRowFromDB(String tableName, String columnName) throws SQLException
	{
		SelectQuery sqr = new SelectQueryImpl(new Table(tableName));
		sqr.addSelectColumn(new Column(null,"*").count());
		if(columnName != null)
		{
			sqr.addSelectColumn( (new Column(tableName,columnName).distinct() ).count() );
			sqr.addSelectColumn( new Column(tableName,columnName).count() );
		}

		RelationalAPI relAPI = RelationalAPI.getInstance();
		Connection con = null;
		DataSet ds = null;
		long[] ret;
		try
		{
			con = relAPI.getConnection();
			try
			{
				ds = relAPI.executeQuery(sqr, con);
			}
			catch(QueryConstructionException e)
			{
				throw new SQLException(e.getMessage());
			}
			int columnCount = ds.getColumnCount();
			ret = new long[columnCount];
			// An aggregate query without GROUP BY yields exactly one row, so the result of next is
			// not checked.
			ds.next();
			Object value;
			for(int i=1;i<=columnCount;i++)
			{
				value = ds.getValue(i);
				ret[i-1] = (value != null) ? Long.parseLong(value.toString()) : 0;
			}
		}
		finally
		{
			try
			{
				if (ds!=null)
				{
					ds.close();
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			try{con.close();}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * Lazily loads the names of the DataSource rows other than default and keeps them for later
	 * calls; data sources added afterwards are not picked up.
	 */
	public static List getAllDataSources() throws DataAccessException
	{
		if(dataSources == null)
		{
			dataSources = new ArrayList();
			Criteria cri = new Criteria(new Column("DataSource","DSNAME"),"default",Criteria.NOT_EQUAL);
			DataObject selObj = DataAccess.get("DataSource", cri);
			Iterator it = selObj.getRows("DataSource");
			while(it.hasNext())
			{
				Row row = (Row)it.next();
				dataSources.add( (String)row.get("DSNAME") );
			}
		}
		return dataSources;
	}

	/**
	 * Sets the table list for one data source, or with "*" for every known data source. In that
	 * case all sources share the same list instance, so a later change to it shows up in each.
	 */
	public static void setTables(String ds, List arr) throws DataAccessException
	{
		if(ds.equals("*"))
		{
			List arr2 = getAllDataSources();

			for(int i = 0; i<arr2.size(); i++)
			{
				String cur = (String)arr2.get(i);
				dataSourceVsTables.put(cur, arr);
			}
		}
		else
		{
			dataSourceVsTables.put(ds, arr);
		}
	}

	/**
	 * Returns the source's own list, or the list stored under "*" when the source has none; the
	 * result is null if neither exists.
	 */
	public static List getTables(String ds)
	{
		List arr = (List) dataSourceVsTables.get(ds);
		return (arr == null) ? ( (List)dataSourceVsTables.get("*") ) : arr;
	}

	/**
	 * Stand-alone run of the sync path for ConstituentTable. It sets the system properties the
	 * update code reads, switches on sync mode, fills the table-name map that fetchFKDefsFromDB
	 * needs, and logs the table's structure. It then diffs the table's foreign keys using its own
	 * definition as both old and new, so only differences between the definition and the database
	 * lead to work.
	 */
	public static void main(String args[]) throws Exception
	{
		String homeDir = "/opt/sample/home/";
		System.setProperty("UpdateOperation", String.valueOf(UpdateManagerUtil.INSTALL));
		System.setProperty("backUpDir", homeDir );
		System.setProperty("tier-type", "BE");
		System.setProperty("server.home", "/opt/sample/home/" );
		UpdateManagerUtil.initializeMicKey();
		logger.log(Level.INFO, "database started");

		String tableName = "ConstituentTable";
		syncMetaData = true;
		fillTableNameVsActualNameMap();
		List[] changes = new List[TOTAL_DD_CHANGE_TYPES];
		TableDefinition oldTD = MetaDataUtil.getTableDefinitionByName(tableName );
		printTableStructure(tableName);
		syncFKS(changes, oldTD, oldTD);
	}
}
