/*
 * Prepares and drives a patch install or revert on a server home. It records the operation and the
 * current step in system properties, sends logging and standard streams to rotating log files,
 * loads the migration mappings into static lookup tables, and starts the database and schema
 * metadata before configuration files are applied. initializeForInstall and initializeForRevert
 * call init, loadMigrationMappings, the port and error-file checks and initializeMicKey in that
 * order, and stop the database again when the Module table holds no rows. Once the mappings are
 * loaded, the get* lookups return updators, listeners, actions, preferences and populators by
 * configuration or file name. The remaining helpers run SQL on the repository tables, extract
 * .eear archives, turn configuration XML into DataObjects, and track run status in the Application
 * table and in a Patch/ppm.err marker that halt writes and later runs refuse to pass.
 */
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueValueGeneration;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.j2ee.deployment.service.internal.JarExtractor;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.persistence.personality.PersonalityConfigurationUtil;
import com.adventnet.persistence.xml.ConfigurationPopulator;
import com.adventnet.persistence.xml.DynamicValueHandlerRepositry;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.adventnet.updatemgr.util.ConfUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

/**
 * Static-only utility: the private constructor blocks instances, and all state lives in static
 * fields and JVM system properties, so every caller in the same JVM shares it.
 */
public class UpdateManagerUtil
{
	/**
	 * PPM status codes; updatePPMStatusInApplicationsTable writes each as its same-named string
	 * into the Application row, and checkForPPMRevert treats PPM_STARTED and PPM_FAILURE as an
	 * unfinished earlier run.
	 */
	public static final int                    PPM_STARTED         = 1;
	public static final int                    PPM_FAILURE         = 2;
	public static final int                    PPM_COMPLETED       = 3;
	public static final int                    PPM_REVERTED        = 4;
	
	/**
	 * Operation codes stored as "1" or "2" in the UpdateOperation system property, which init,
	 * initLog, initializeMicKey and extractAllEEARs read to pick their branch.
	 */
	public static final int                    INSTALL             = 1;
	public static final int                    REVERT              = 2;
	
	/**
	 * Install step codes; setProcessorState stores the current one in the STARTING_TO_PROCESS
	 * system property, where getProcessorState can read it back.
	 */
	public static final int					   INSTALL_STARTED = 1;
	public static final int					   INSTALL_INIT = 2;
	public static final int					   INSTALL_INIT_LOGS = 3;
	public static final int 				   INSTALL_INITIALIZE_MICKEY = 4;
	public static final int					   INSTALL_UPDATE_META_DD = 5;
	public static final int					   INSTALL_PERS_XML_GENERATION = 6;
	public static final int					   INSTALL_UPDATE_DD = 7;
	public static final int					   INSTALL_UPDATE_DVH = 8;
	public static final int					   INSTALL_UPDATE_PERS_XMLS = 9;
	public static final int					   INSTALL_UPDATE_DOXMLS = 10;
	public static final int					   INSTALL_COMPLETED = 11;
	public static final int					   INSTALL_STOPDB = 12;
	
	
	/**
	 * Revert step codes, stored the same way during a revert.
	 */
	public static final int					   REVERT_STARTED = 12;
	public static final int					   REVERT_INIT = 13;
	public static final int					   REVERT_INIT_LOGS = 14;
	public static final int 				   REVERT_INITIALIZE_MICKEY = 15;
	public static final int				   		REVERT_UPDATE_META_DD = 16;
	public static final int				   		REVERT_UPDATE_DD = 17;
	public static final int				   		REVERT_UPDATE_DVH = 18;
	public static final int				   		REVERT_UPDATE_PERS_XMLS = 19;
	public static final int				   		REVERT_UPDATE_DOXMLS = 20;
	public static final int				   		REVERT_COMPLETED = 21;
	
	
	private static DataObject				   moduleDO = null;
    /**
     * Lookup tables keyed by configuration name; all are created together on the first
     * loadMigrationMappings call and filled from the MigrationConfigParser results.
     */
    private static HashMap                     confNameVsType      = null;
    private static HashMap                     confNameVsList      = null;
    private static HashMap                     confNameVsClass     = null;
    private static HashMap                     confNameVsListenerClass     = null;
    /**
     * Lookup tables keyed by configuration file name, filled by loadMigrationMappings and read by
     * getAction, getPreference, getPopulator, getModuleName and getApplicationName.
     */
    private static HashMap                     fileVsAction        = null;
    private static HashMap                     fileVsPreference    = null;
    private static HashMap					   fileVsPopulator	   = null;
    private static HashMap					   fileVsModuleName	   = null;
    private static HashMap					   fileVsApplicationName = null;
    /**
     * Properties parsed from the mappings file; they are handed to ConfUtils before the database
     * starts and can be read through getPropertyFromMappings.
     */
    private static Properties          		   mappingsProps   = new Properties();

    /**
     * Configuration names in parser order; the process*Configurations loops walk this list, so
     * updators are created in that order.
     */
    private static List                        confNames           = null;

    /**
     * Updator instance per configuration name: a DDUpdator for dd and sync-dd names, an XmlUpdator
     * for do-xml and pers-xml names; getUpdator returns it as Object.
     */
    private static HashMap                     confNameVsUpdator   = null;
    private static HashMap                     confNameVsXmlUpdator= null;
    /**
     * Listener per configuration name, or null when none is configured; it holds PrePostDDChange
     * objects for dd and sync-dd names and PrePostDOXMLChange objects for do-xml and pers-xml
     * names.
     */
    private static HashMap	                   confNameVsListener = null;
	
 
    private static Logger						logger = Logger.getLogger(UpdateManagerUtil.class.getName());
    /**
     * Set to true only after loadMigrationMappings finishes without an exception; any later load
     * then throws.
     */
    public static boolean isConfigurationsLoaded = false;
    /**
     * Empty until initializeMicKey finds conf/updatemanager.properties on the class path and
     * replaces it; getProperties returns it.
     */
    private static Properties UpdateManagerProps = new Properties();
	
	private UpdateManagerUtil()
	{
		
	}
	/**
	 * Restores standard out and err to AddEAR.out, undoing the DummyLogger redirection that
	 * initLog installs.
	 */
	public static void revertToConsoleLog()
	{
		System.setOut(AddEAR.out);
		System.setErr(AddEAR.out);
	}
	
	
	/**
	 * Sets up an install run and returns true when the database was started and already holds
	 * Module rows; in that case the database is left running for the caller. The operation code
	 * must be set before init, because init, initLog and initializeMicKey read it to choose their
	 * step codes. The do-meta-dd-changes property, false by default, decides whether
	 * initializeMicKey also adds the TABLE_ORDER column and fixes CHAR sizes. When false is
	 * returned, the database has been stopped again.
	 */
	public static boolean initializeForInstall(Properties properties) throws Exception 
	{
		boolean isDBUp = false;
		InputStream mappingsStream = null;
		try
		{
			 System.setProperty("UpdateOperation", String.valueOf(UpdateManagerUtil.INSTALL));
			 init(properties); 
			 // Relative backup directory that ConfUtils.startDB receives, shaped as
			 // Patch/<patchversion>/<context>; a missing property shows up as the text null.
			 System.setProperty("backUpDir", "Patch/"+properties.getProperty("patchversion")+"/"+ properties.getProperty("context"));
	    	 mappingsStream = UpdateManagerUtil.class.getClassLoader().getResourceAsStream("conf/mappings.xml");
	    	 // Throws if the mappings were already loaded in this JVM, so this method can get past
	    	 // this point only once per JVM.
	    	 UpdateManagerUtil.loadMigrationMappings(mappingsStream);                                         
	        // Returns nothing; it shows a dialog and throws if the port in bin/.lock is in use or
	        // Patch/ppm.err exists.
	        isDBPortFree();	
	        isDBUp = initializeMicKey(Boolean.valueOf(properties.getProperty("do-meta-dd-changes", "false")).booleanValue());
	        // A false result means the Module table was empty or could not be read;
	        // initializeMicKey then leaves the started database running, so it is stopped here.
	        if (isDBUp == true) 
	        {
	        	// DB is kept running
	        }
	        else
	        {
	        	// DB started . shut it down
            	UpdateManagerUtil.stopDB(); 
	        }
	        
	        // Refuses to continue when an Application row still carries PPM_STARTED or PPM_FAILURE
	        // from an earlier run.
	        checkForPPMRevert(); 
	        logger.log(Level.INFO , "initializeMicKey finished");
		}
		finally
		{
			 // Errors while closing are only printed, so they cannot hide an exception thrown in
			 // the try block.
			 try
			 {
	    		if (mappingsStream != null) 
	    		{ 
	        		mappingsStream.close(); 
	        		mappingsStream = null; 
	    		}
			}
			catch(Exception e)
			{
               e.printStackTrace();
			}
			 
		}
		return isDBUp;
		
	}
     /**
      * Passes at most once per JVM. The checkForPPMRevert property defaults to true and is set to
      * false only after no Application row has status PPM_STARTED or PPM_FAILURE. If such a row
      * exists, it prints a message through AddEAR and throws, and the property stays true, so the
      * next call checks again.
      */
     private static void checkForPPMRevert() throws Exception
    {
    	if (System.getProperty("checkForPPMRevert", "true").equals("true"))
    	{
    		DataObject appDO = DataAccess.get("Application",new Criteria(new Column("Application" , "STATUS"), new String[]{"PPM_STARTED","PPM_FAILURE"}, Criteria.IN));
    		logger.log(Level.INFO, "appDO :: [{0}]", appDO);
    		if (appDO.size("Application") > 0)
    		{
    			AddEAR.println("PPM Installation failed. Please contact the support team.");
    			throw new RuntimeException ("PPM Installation has not been successfully applied/reverted. Please contact the support team.");
    		}
    		System.setProperty("checkForPPMRevert", "false");
    	}
    }

    
	/**
	 * Runs the same sequence as initializeForInstall for a revert, with two differences: the
	 * TABLE_ORDER and CHAR-size changes are never applied, and no PPM status check is made.
	 * Returns true when the database is left running with Module rows present.
	 */
	public static boolean initializeForRevert(Properties properties) throws Exception 
	{
		boolean isDBUp = false;
		InputStream mappingsStream = null;
		try
		{
			 System.setProperty("UpdateOperation", String.valueOf(UpdateManagerUtil.REVERT));
			 init(properties); 
			 System.setProperty("backUpDir", "Patch/"+properties.getProperty("patchversion")+"/"+properties.getProperty("context"));
	         mappingsStream = UpdateManagerUtil.class.getClassLoader().getResourceAsStream("conf/mappings.xml");
	    	 UpdateManagerUtil.loadMigrationMappings(mappingsStream);                                         
	         UpdateManagerUtil.isDBPortFree();	
	        isDBUp = initializeMicKey();
	        if (isDBUp == true) 
	        {
	        	// DB is kept running
	        }
	        else
	        {
	        	// DB started . shut it down
            	UpdateManagerUtil.stopDB(); 
	        }    	
	        logger.log(Level.INFO , "initializeMicKey finished");
		}
		finally
		{
			 try
			 {
	    		if (mappingsStream != null) 
	    		{ 
	        		mappingsStream.close(); 
	        		mappingsStream = null; 
	    		}
			}
			catch(Exception e)
			{
               e.printStackTrace();
			}
			 
		}
		return isDBUp;
		
	}
	
	
	/**
	 * Records the INIT step, fills in default paths and starts logging. server.home and
	 * jboss.home.dir default to the working directory. server.dir is the canonical server.home
	 * with backslashes turned into slashes, so C:\srv becomes C:/srv, and server.conf is
	 * server.dir plus /conf as an absolute path. UpdateOperation is read with INSTALL as the
	 * default, so a call made without setting it counts as an install.
	 */
	public static void init(Properties properties) throws Exception
	{
		if (System.getProperty("UpdateOperation",String.valueOf(UpdateManagerUtil.INSTALL)).equals(String.valueOf(UpdateManagerUtil.REVERT)))
		{
			setProcessorState(UpdateManagerUtil.REVERT_INIT);
		}
		else
		{
			setProcessorState(INSTALL_INIT);
		}
		
		if (System.getProperty("server.home") == null) {
			System.setProperty("server.home", ".");
		}
		if (System.getProperty("jboss.home.dir") == null) {
			System.setProperty("jboss.home.dir", ".");
		}
		System.setProperty("server.dir", (new File(System
				.getProperty("server.home")).getCanonicalPath()).replaceAll(
				"\\\\", "/"));
		System.setProperty("server.conf", (new File(System
				.getProperty("server.dir")
				+ "/" + "conf" + "/")).getAbsolutePath());
		
		// Log files go under server.dir/logs, once the paths above have been resolved.
		initLog(System.getProperty("server.dir"), properties);
		
		logger.log(Level.INFO, "server.home :: [{0}]", System.getProperty("server.home"));
		logger.log(Level.INFO, "server.dir :: [{0}]", System.getProperty("server.dir"));
		logger.log(Level.INFO, "server.conf :: [{0}]", System.getProperty("server.conf"));
		logger.log(Level.INFO, "jboss.home.dir :: [{0}]", System.getProperty("jboss.home.dir"));
		 

		
	}

	/**
	 * Stores the step as a decimal string in the STARTING_TO_PROCESS system property, so any code
	 * in the same JVM sees the latest step.
	 */
	public static void setProcessorState(int state) {
		System.setProperty("STARTING_TO_PROCESS", "" + state);
	}

	/**
	 * Returns -1 when no step has been recorded; a non-numeric value in the property makes
	 * parseInt throw.
	 */
	public static int getProcessorState() {
		String state = System.getProperty("STARTING_TO_PROCESS");
		return (state == null ? -1 : Integer.parseInt(state));
	}

	/**
	 * Configures java.util.logging from a generated properties file and redirects standard out and
	 * err into loggers. The file setup runs once per JVM, guarded by log.enabled, which the
	 * finally block sets to true whether or not the setup succeeded. The stream redirection runs
	 * on every call.
	 */
	public static void initLog(String serverHome , Properties properties) throws Exception 
	{
		
		if (System.getProperty("UpdateOperation",String.valueOf(UpdateManagerUtil.INSTALL)).equals(String.valueOf(UpdateManagerUtil.REVERT)))
		{
			setProcessorState(UpdateManagerUtil.REVERT_INIT_LOGS);
		}
		else
		{
			setProcessorState(INSTALL_INIT_LOGS);         
		}
		if (System.getProperty("log.enabled", "false").equals("false")) 
		{
			(new File(serverHome + "/logs")).mkdirs();
			// umlog.file overrides the pattern. Otherwise it is
			// <serverHome>/logs/<patchversion>-updatemanagerlog%g.txt, without the version prefix
			// when patchversion is absent; FileHandler replaces %g with the rotation generation.
			String logFile = System.getProperty("umlog.file");
			if (logFile == null)
			{
				String version  = properties.getProperty("patchversion");
				String temp = "";
				if (version != null)
				{
					temp = version+"-";
				}
				logFile = serverHome + "/logs/" + temp+"updatemanagerlog%g.txt";
			}
			Properties logProps  = new Properties();
			logProps.setProperty("handlers", "java.util.logging.FileHandler");
			logProps.setProperty(".level" , "INFO");
			logProps.setProperty("java.util.logging.FileHandler.pattern" , logFile);
			// Each file is capped near 10,000,000 bytes, at most 20 rotated files are kept, and
			// only INFO and above is logged.
			logProps.setProperty("java.util.logging.FileHandler.limit" , "10000000");        
			logProps.setProperty("java.util.logging.FileHandler.count" , "20");
			logProps.setProperty("java.util.logging.FileHandler.formatter" , "java.util.logging.SimpleFormatter");

			FileOutputStream propsStream = null;
			InputStream is = null;
			try{
				// The settings are written to logs/upmgrlog.props and read back into
				// LogManager.readConfiguration, which resets the existing handlers and levels to
				// these settings.
				propsStream = new FileOutputStream(serverHome + "/logs/" + "upmgrlog.props");
				logProps.store(propsStream, "Logger for UpdateManager");
				is = new FileInputStream(serverHome + "/logs/" + "upmgrlog.props");
				LogManager.getLogManager().readConfiguration(is);
				logger.log(Level.INFO, "\n\n");
			}
			finally {
				if (is != null) {
					is.close();
				}
				if (propsStream != null) {
					propsStream.close();
				}
				System.setProperty("log.enabled", "true");
			}
		}
		// From here on, anything printed to System.out or System.err becomes INFO records on the
		// SYSOUT and SYSERR loggers instead of console output; revertToConsoleLog undoes this.
		System.setOut(new DummyLogger(true));  //    no I18N
		System.setErr(new DummyLogger(false));  //    no I18N 
	}
	/**
	 * Parses the mappings stream, merges its tables into the static maps, then builds updators and
	 * listeners for each configuration. The maps are created only on the first call, and later
	 * calls add to them. On failure the exception is printed and rethrown, and
	 * isConfigurationsLoaded stays false.
	 */
	public static void loadMigrationMappings(  InputStream in			 ) throws Exception
	{		
		if(isConfigurationsLoaded ) 
		{
			throw new RuntimeException("Migration Configurations already loaded.");
		}

		try {
			MigrationConfigParser parser = new MigrationConfigParser(in );
			if (confNameVsType == null) {
				confNameVsType      = new HashMap();
				confNameVsClass     = new HashMap();
				confNameVsListenerClass = new HashMap();
				confNameVsList      = new HashMap();
				confNameVsUpdator   = new HashMap();
				confNames           = new ArrayList();
				fileVsAction        = new HashMap();
				fileVsPreference    = new HashMap();
				confNameVsXmlUpdator= new HashMap();
				fileVsModuleName    = new HashMap();
				fileVsApplicationName    = new HashMap();
				fileVsPopulator	  = new HashMap();
				confNameVsListener= new HashMap();
				mappingsProps = new Properties();
			}
			mappingsProps.putAll(parser.properties);

			confNameVsType.putAll(parser.getConfNameVsType());
			confNameVsList.putAll(parser.getConfNameVsList());
			confNameVsListenerClass.putAll(parser.getConfNameVsListener());
			confNameVsClass.putAll(parser.getConfNameVsClass());
			confNames.addAll(parser.getConfigurationNames());

			fileVsAction.putAll(parser.getFileVsAction());
			fileVsPreference.putAll(parser.getFileVsPreference());
			fileVsModuleName.putAll(parser.getFileVsModuleName());
			fileVsApplicationName.putAll(parser.getFileVsApplicationName());
			fileVsPopulator.putAll(parser.getFileVsPopulator());
			logger.log(Level.INFO, "fileVsAction :: [{0}]", fileVsAction);
			logger.log(Level.INFO, "fileVsPreference [{0}]:: ", fileVsPreference);
			logger.log(Level.INFO, "fileVsPopulator :: [{0}]", fileVsPopulator); 
			logger.log(Level.INFO, "confNameVsListener :: [{0}]", confNameVsListenerClass); 
			logger.log(Level.INFO, "fileVsModuleName :: [{0}]", fileVsModuleName);
			logger.log(Level.INFO, "mappingsProps :: [{0}]", mappingsProps);
			logger.log(Level.INFO, "parser :: [{0}]", parser);
			// The dd pass runs before the do-xml and pers-xml passes. Each pass instantiates the
			// classes named in the mappings by reflection, so a missing class or a missing
			// no-argument constructor fails the whole load.
			processDDConfigurations();
			processDOXMLConfigurations();
			processPersonalityConfiguration();
			processNonDOXMLConfigurations();
			

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		isConfigurationsLoaded= true;
	}
	
	/**
	 * Returns the first column, in table definition order, whose definition carries a
	 * UniqueValueGeneration; returns null when none does.
	 */
	public static String getUVGColumnName(String tableName)throws Exception
	{
		TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
		List columnNames = tableDef.getColumnNames();
		Iterator columnNamesItr = columnNames.iterator();
		while(columnNamesItr.hasNext())
		{
			String colName = (String)columnNamesItr.next();
			ColumnDefinition colDef = tableDef.getColumnDefinitionByName(colName);
			UniqueValueGeneration uvg = colDef.getUniqueValueGeneration();
			if(uvg != null)
			{
				return colName;
			}
		}
		return null;
	}
	
    /**
     * Runs the server-port check and then the ppm.err check; either one throws to stop the run.
     */
    public static void isDBPortFree() throws Exception
	{
		checkServerStatus();
        checkForPPMErrors();
	}
    
    /**
     * When server.home/bin/.lock exists, its first line is read as a port number. If isPortFree
     * cannot bind that port, the server counts as running: a dialog is shown and a
     * RuntimeException is thrown. Without the file, nothing is checked. An empty or non-numeric
     * first line throws NumberFormatException, which is printed and rethrown like any other
     * failure.
     */
    public static void checkServerStatus() throws Exception
	{
    	int port = -1;
		File mySqlPortFile = new File(System.getProperty("server.home")+"/bin/.lock");
		if(mySqlPortFile.exists())
		{
			BufferedReader reader =  null;
			try
			{
				reader = new BufferedReader(new FileReader(mySqlPortFile));
				if(reader != null)
				{
					port = Integer.parseInt(reader.readLine());
				}			
				if(!isPortFree(port))
				{
					String temp = "Please shutdown/stop the server before applying the patch.";
					JOptionPane.showMessageDialog(null,temp);
					throw new RuntimeException(temp);
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
				throw e;
			}
			finally
			{
				if(reader != null)
				{
					reader.close();
				}
			}
		}
	}
    
    /**
     * A Patch/ppm.err file under server.home, as written by halt, blocks every later run until the
     * file is removed.
     */
    public static void checkForPPMErrors() throws Exception
	{
		File ppmErrFile = new File(System.getProperty("server.home")+"/Patch/ppm.err");
		if(ppmErrFile.exists())
		{
			String temp = "Some exception occurred during previous patch installation / uninstallation. Please contact support team.";
			JOptionPane.showMessageDialog(null,temp);
			throw new RuntimeException(temp);
		}
	}
	/**
	 * Starts the database without the TABLE_ORDER and CHAR-size changes.
	 */
	public static boolean initializeMicKey() throws Exception
	{
		
		return initializeMicKey (true , false);
	}
	/**
	 * With renameUvg true, the TABLE_ORDER column is added and CHAR sizes are fixed before the
	 * module data dictionaries are loaded.
	 */
	public static boolean initializeMicKey(boolean renameUvg) throws Exception
	{
		
		return initializeMicKey (true ,renameUvg );
	}

	/**
	 * Starts the database and loads persistence metadata. The UpdateOperation property must be
	 * set, since it is read without a default, and mappingsProps should already be loaded. Returns
	 * false, with the database still running, when the Module table has no rows or cannot be
	 * queried. Returns true after meta-dd.xml, SchemaBrowserUtil.loadAllModuleDD,
	 * updatemanager.properties and the persistence personality configuration have loaded. Any
	 * exception after the Module check stops the database and is rethrown.
	 */
	static boolean initializeMicKey(boolean loadPersFW , boolean renameUvg) throws Exception
	{
		if (System.getProperty("UpdateOperation").equals(String.valueOf(UpdateManagerUtil.REVERT)))
		{
			setProcessorState(UpdateManagerUtil.REVERT_INITIALIZE_MICKEY);
		}
		else
		{
			setProcessorState(INSTALL_INITIALIZE_MICKEY);
		}
		
		// ConfUtils gets the mapping properties before startDB, which uses the backup directory
		// set by initializeForInstall or initializeForRevert.
		ConfUtils.setPropertiesFromMappings(mappingsProps);
		ConfUtils.startDB(System.getProperty("backUpDir"));
		logger.log(Level.INFO, "DB has been started.");
		if (!isDBHasTables("Module"))
		{
			return false;
		}
		try
		{
			MetaDataUtil.loadDataDictionary(SchemaBrowserUtil.class.getClassLoader().getResource( "com/adventnet/db/persistence/metadata/conf/meta-dd.xml" ), false);
			// These database changes happen after meta-dd.xml is loaded but before
			// SchemaBrowserUtil reads the module dictionaries.
			if (renameUvg) 
			{
				addIfNotExistsTableOrderColumn();
				updateMaxSizeInColumnDetailsForCHAR();
			}
			SchemaBrowserUtil.init();
			SchemaBrowserUtil.loadAllModuleDD();
			SchemaBrowserUtil.setReady( true );
			// Clears the operations recorded on the schema browser DataObject while the
			// dictionaries were loading.
			SchemaBrowserUtil.getSBDO().clearOperations(); 
    	  logger.log(Level.INFO, "Modules has been initialized.");
    	  InputStream umProps = UpdateManagerUtil.class.getClassLoader().getResourceAsStream("conf/updatemanager.properties");
			// Without conf/updatemanager.properties, the previous UpdateManagerProps stays in
			// place.
			if ( umProps!= null)
			{
				UpdateManagerProps = new  Properties();
				UpdateManagerProps.load(umProps);
				umProps.close();
			}
			logger.log(Level.INFO, "updatemanager.properties has been loaded.");                                             
    	  PersonalityConfigurationUtil.initializePersonalityConfiguration("Persistence", null);
    	  logger.log(Level.INFO, "Loaded the persistence personality-configurations");
    	  return true;
        }
        catch(Exception e)
        {
        // The database was started above, so it is stopped before the exception leaves this
        // method.
        ConfUtils.stopDB();
        throw e;
        }
	}
	/**
	 * Logs the table definitions of each loaded data dictionary, one record per dictionary.
	 */
	public static void printAllDDs() throws Exception
	{
		String[] ddNames = MetaDataUtil.getAllDataDictionarNames();
		for(int i=0;i<ddNames.length;i++)
		{
			DataDictionary dd = MetaDataUtil.getDataDictionary(ddNames[i]);
			logger.log(Level.INFO, "dd for [{0}] is [{1}]", new Object[]{ddNames[i] , dd.getTableDefinitions() });
		}         
	}
	
	/**
	 * Returns the file names, such as App.eear, of entries in server.home/applications that end
	 * with .eear. The list is empty when server.home is unset or the directory is missing.
	 */
	public static List getAllEEARnames() throws Exception {
		List eearNames = new ArrayList();
		String serverHome = System.getProperty("server.home");
		if (serverHome == null) {
			return eearNames;
		}
		File applicationDir = new File(serverHome + "/applications");
		logger.log(Level.INFO, "applications in serverHome :: [{0}]", applicationDir);
		if (applicationDir.exists() && applicationDir.isDirectory()) {
			File[] files = applicationDir.listFiles();
			for (int i = 0; i < files.length; i++)
			{
				String fileName = files[i].toString();
				String justName = fileName.substring(fileName.lastIndexOf(File.separator)+1);
				if (fileName.endsWith(".eear")) {
					eearNames.add(justName);
				}
            } 
        } 
        logger.log(Level.INFO, "eearNames :: {0}", eearNames);
		return eearNames;
    }
	
	/**
	 * For an install, unpacks each .eear from server.home/applications into
	 * server.home/eeartemp/applications/<name>. An archive that already has a directory there is
	 * skipped, so a rerun reuses earlier extractions. In a revert it throws as soon as one .eear
	 * exists. UpdateOperation must be set, since it is read without a default.
	 */
	public static void extractAllEEARs() throws Exception
	{
		File eeardir = new File( System.getProperty("server.home") + "/eeartemp/applications");
		eeardir.mkdirs();
		List eearNames = getAllEEARnames(); 
		Iterator listItr = eearNames.iterator();
		while (listItr.hasNext())
		{
			String eearName = (String)listItr.next();
			if (System.getProperty("UpdateOperation").equals(String.valueOf(UpdateManagerUtil.INSTALL)))
			{
				String serverHome = System.getProperty("server.home");
				// Extract only if a directory with the same name is not found in eeartemp/applications
				File extracted = new File(serverHome + "/eeartemp/applications/" + eearName);
				String zipFile = (serverHome + "/applications/" + eearName);
				if (!extracted.exists()) {
					extractZip(zipFile, eeardir.toString() + "/" + eearName );
                }
            }
            else
            {
            	throw new RuntimeException("Unhandled for REVERT");
            }
        }
    }
	
	/**
	 * Unpacks the archive at fileName into the extractTo directory through JarExtractor.
	 */
	public static void extractZip(String fileName, String extractTo) throws Exception {
		logger.log(Level.INFO, "In extractZip method :: fileName :: [{0}], extractTo :: [{1}]", new Object[]{fileName, extractTo});
		File file = new File(fileName);
		if (!file.exists()) {
			file.mkdirs();
        }
        JarExtractor.extract(new File(fileName), new File(extractTo));
    }    
    
	/**
	 * Returns the live Properties object, so changes made by one caller are seen by later callers.
	 */
	public static Properties getProperties()
	{
		return UpdateManagerProps;
	}
	
	/**
	 * For each configuration of type dd or sync-dd: creates its DDUpdator, marks it for synced
	 * metadata only for sync-dd, attaches the optional PrePostDDChange listener, and adds each URL
	 * from its list. Every configuration name must have a type, and each dd name a class and a
	 * list, because these are dereferenced without checks.
	 */
	private static void processDDConfigurations() throws Exception
	{
		List  vpList  = null;
		PrePostDDChange listener = null;
		
        // dd and sync-dd type config file processing
        String cfName  = null;
        for (Iterator itr = confNames.iterator(); itr.hasNext(); ) {
            cfName = (String) itr.next();
            String cfType = (String) confNameVsType.get(cfName);
            if (!cfType.equals("dd") && !cfType.equals("sync-dd"))
            {
                continue;
            }
            String ddupdatorName = (String)confNameVsClass.get( cfName);
            logger.log(Level.INFO, "ddupdatorname :: [{0}]" , ddupdatorName);
            DDUpdator ddupdator = (DDUpdator)Class.forName(ddupdatorName).newInstance();
            confNameVsUpdator.put(cfName, ddupdator); 
            ddupdator.setSyncMetaData(cfType.equals("sync-dd"));            
            String listenerName = (String)confNameVsListenerClass.get( cfName);
            logger.log(Level.INFO, "listenerClass :: [{0}]", listenerName);           
            // Reset for each configuration, so one without a listener does not inherit the
            // previous one; in that case null is stored and set.
            listener = null;
			if (listenerName != null && !listenerName.equals(""))
			{
				listener = (PrePostDDChange) Class.forName(listenerName).newInstance();
				logger.log(Level.INFO, "listener :: [{0}]", listener);
				
			}	
			confNameVsListener.put(cfName, listener);
			ddupdator.setDDChangeListener(listener);
            vpList = (List) confNameVsList.get(cfName);
            String key  = null;
            for (Iterator ite = vpList.iterator(); ite.hasNext(); ) {
                key  = (String) ite.next();
                ddupdator.addDDURL(key);
            }
        }
	}
	
	/**
	 * Creates the XmlUpdator and the optional PrePostDOXMLChange listener for each pers-xml
	 * configuration; unlike the dd pass, this pass gives the updator no URLs and no listener.
	 */
	public static void processPersonalityConfiguration() throws Exception
	{
		// pers-xml type conf file processing
        XmlUpdator     xmlUpdator       = null;
        String        cfName  = null;
        
        
        for (Iterator itr = confNames.iterator(); itr.hasNext(); ) {
            cfName = (String) itr.next();
            if (!confNameVsType.get(cfName).equals("pers-xml")) {
                continue;
            }
            
            xmlUpdator  = (XmlUpdator) (Class.forName((String) confNameVsClass.get( cfName)).newInstance());
            confNameVsUpdator.put(cfName, xmlUpdator);
           String listenerName = (String)confNameVsListenerClass.get( cfName);
           PrePostDOXMLChange listener2 = null;
			if (listenerName != null && !listenerName.equals(""))
			{
				listener2 = (PrePostDOXMLChange) Class.forName(listenerName).newInstance();
			}	
			confNameVsListener.put(cfName, listener2);
     
       
        }
	}
	/**
	 * Same as the pers-xml pass, for do-xml configurations; each class comes from confNameVsClass
	 * and is built with its no-argument constructor.
	 */
	public static void processDOXMLConfigurations()throws Exception
	{
		// do-xml type conf file processing
        XmlUpdator     xmlUpdator       = null;
        String        cfName  = null;
        
        
        for (Iterator itr = confNames.iterator(); itr.hasNext(); ) {
            cfName = (String) itr.next();
            if (!confNameVsType.get(cfName).equals("do-xml")) {
                continue;
            }
            
            xmlUpdator  = (XmlUpdator) (Class.forName((String) confNameVsClass.get( cfName)).newInstance());
            confNameVsUpdator.put(cfName, xmlUpdator);
            
           String listenerName = (String)confNameVsListenerClass.get( cfName);
           PrePostDOXMLChange listener2 = null;
			if (listenerName != null && !listenerName.equals(""))
			{
				listener2 = (PrePostDOXMLChange) Class.forName(listenerName).newInstance();
				                
				
			}	
			confNameVsListener.put(cfName, listener2);
        }
        
	}
	public static void processNonDOXMLConfigurations() throws Exception
	{
		
	}
	/**
	 * Runs the query on a new connection from RelationalAPI and returns the given column, counting
	 * from 1, of the first row. The result set, statement and connection are closed in that order
	 * in every case.
	 */
	public static Object getValueFromDB(String query ,int columnNumber) throws Exception
	{
	 	Connection con = null;
	 	Statement stmt=null;
	 	ResultSet rs = null;
		try
		{
			con = RelationalAPI.getInstance().getConnection();
			stmt = con.createStatement();
			rs = stmt.executeQuery(query);
			rs.next();
			return rs.getObject(columnNumber);
		} 
		finally
		{
			if(rs != null)
			{
				rs.close();
			}
			if(stmt != null)
			{
				stmt.close();
			}
			if(con != null)
			{
				con.close();
			}
		}
	}
	
	/**
	 * Builds SELECT MAX(column) FROM table by concatenation and returns the single value; SQL MAX
	 * yields NULL on an empty table, which arrives here as null.
	 */
	public static Object getMaxValueInColumn(String tableName,String columnName) throws Exception
	{
	 	Connection con = null;
	 	Statement stmt=null;
	 	String query = null;
	 	ResultSet rs = null;
		try
		{
			con = RelationalAPI.getInstance().getConnection();
			stmt = con.createStatement();
			query = "SELECT MAX("+columnName+") FROM "+tableName;
			logger.log(Level.INFO, "Going to execute the SQL :: [{0}]", query);
			rs = stmt.executeQuery(query);
			rs.next();
			return rs.getObject(1);
		} 
		finally
		{
			if(rs != null)
			{
				rs.close();
			}
			if(stmt != null)
			{
				stmt.close();
			}
			if(con != null)
			{
				con.close();
			}
		}
	}

	/**
	 * Gives a MAX_SIZE of 50 to CHAR columns recorded in ColumnDetails with MAX_SIZE 0; rows with
	 * any other size are left alone.
	 */
	public static void updateMaxSizeInColumnDetailsForCHAR() throws Exception
	{
	 	Connection con = null;
	 	Statement stmt=null;
	 	String query = null;
		try
		{
			query = "UPDATE ColumnDetails SET MAX_SIZE = 50 WHERE DATA_TYPE = 'CHAR' AND MAX_SIZE = 0";
			con = RelationalAPI.getInstance().getConnection();
			stmt = con.createStatement();
			logger.log(Level.INFO, "Going to execute SQL :: [{0}]", query);
			stmt.execute(query);
		} 
		finally
		{
			if(stmt != null)
			{
				stmt.close();
			}
			if(con != null)
			{
				con.close();
			}
		}
	}
	
	/**
	 * Lists the table's column names from JDBC metadata, in the connection's catalog and any
	 * schema. The table name is a JDBC pattern, so _ and % in it act as wildcards. The caller owns
	 * the connection; only the result set is closed here.
	 */
	public static List<String> getColumnNamesFromDB(Connection conn,String tableName) throws Exception
	{
		ResultSet rs = null;
		List<String> fields = new ArrayList<String>();
		try
		{
			DatabaseMetaData dbmd = conn.getMetaData();
			String catalog = conn.getCatalog();
			rs = dbmd.getColumns(catalog , "%" , tableName , "%");
			while(rs.next()) 
			{
				String colName = rs.getString("COLUMN_NAME");
				fields.add(colName);
			}
			return fields;
		}
		finally
		{
			if(rs != null)
			{
				rs.close();
			}
		}
	}
	
	/**
	 * Adds TABLE_ORDER to TableDetails only when the database lacks it. It then records the column
	 * in ColumnDetails, seeds its values, and registers it in the in-memory TableDetails
	 * definition if that definition has no such column. Once the column exists, a later call does
	 * nothing.
	 */
	public static void addIfNotExistsTableOrderColumn() throws Exception
	{
		Connection con = null;
		Statement stmt = null;
	 	String query = null;
	 	try
	 	{
	 		con = RelationalAPI.getInstance().getConnection();
			stmt = con.createStatement();
			if (!getColumnNamesFromDB(con , "TableDetails").contains("TABLE_ORDER"))
			{
				query = "ALTER TABLE "+"TableDetails"+" ADD "+"TABLE_ORDER"+" BIGINT";
				logger.log(Level.INFO, "Going to execute the SQL :: [{0}]", query);
				stmt.execute(query);
				query = "SELECT TABLE_ID FROM TableDetails WHERE TABLE_NAME = 'TableDetails'";
				logger.log(Level.INFO, "Going to execute the SQL :: [{0}]", query);
				Object tableDetailsTableId = getValueFromDB(query,1);
				// The new ColumnDetails row takes the highest COLUMN_ID plus one: 120 gives 121,
				// and an empty table gives 1.
				Long maxColumnId = (Long)getMaxValueInColumn("ColumnDetails" , "COLUMN_ID");
				if (maxColumnId == null)
				{
					maxColumnId = 0L;
				}
				maxColumnId = maxColumnId + 1;
				// Values are given in table column order, so the statement relies on ColumnDetails
				// having exactly these eleven columns.
				query = "INSERT INTO ColumnDetails VALUES (" +maxColumnId+","+tableDetailsTableId+ ", 'TABLE_ORDER', 'BIGINT', 1, 0, NULL, NULL, NULL, 19, NULL)";
				logger.log(Level.INFO, "Going to execute the SQL :: [{0}]", query);
				stmt.execute(query);
				// Seeds the order from the id so existing tables keep their id order, in steps of
				// ten: TABLE_ID 7 gets 70.
				query = "UPDATE TableDetails SET TABLE_ORDER = (TABLE_ID * 10)";
				logger.log(Level.INFO, "Going to execute the SQL :: [{0}]", query);
				stmt.execute(query);
				// The in-memory definition loaded from meta-dd.xml gets the column too, so later
				// metadata lookups see it.
				ColumnDefinition tableDetailsTableOrderColDef = MetaDataUtil.getTableDefinitionByName("TableDetails").getColumnDefinitionByName("TABLE_ORDER");
				if (tableDetailsTableOrderColDef == null)
				{
					tableDetailsTableOrderColDef = new ColumnDefinition();
					tableDetailsTableOrderColDef.setColumnName("TABLE_ORDER");
					tableDetailsTableOrderColDef.setTableName("TableDetails");
					tableDetailsTableOrderColDef.setDataType("BIGINT");
					MetaDataUtil.getTableDefinitionByName("TableDetails").addColumnDefinition(tableDetailsTableOrderColDef);
				}
			}
	 	}
		finally
		{
			if(stmt != null)
			{
				stmt.close();
			}
			if(con != null)
			{
				con.close();
			}
		}
	}
	
	/**
	 * A port counts as free when a ServerSocket can bind it; the socket is closed again at once.
	 * Ports of 0 or less count as not free, so a zero port in .lock stops the run.
	 */
	public static boolean isPortFree(int port)
	{
		if(port <= 0)
		{
			return false;
		}
		ServerSocket socket=null;
		try
		{
			socket = new ServerSocket(port);
			return true;
		}
		catch(Exception e)
		{
			return false;
		}
		finally
		{
			if(socket != null)
			{
				try
				{
					socket.close();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
 	/**
 	 * Returns true only when selecting from the table yields at least one row. An empty table, a
 	 * missing table or any other failure gives false, with the exception printed. Each resource is
 	 * closed in its own try, so one failed close does not skip the others.
 	 */
 	public static boolean isDBHasTables(String tableName)
	{
	 	Connection con = null;
	 	Statement stmt=null;
	 	boolean flag = false;
	 	ResultSet rs = null;
	 	String query = null;
		try
		{
			con = RelationalAPI.getInstance().getConnection();
			stmt = con.createStatement();
			// The name is quoted with backticks for MySQL; getDBSpecificSQL removes them for
			// MSSQL.
			query = "select * from `"+tableName+"`";
			query = getDBSpecificSQL(query);
			rs = stmt.executeQuery(query);
			
			if(rs.next())
			{
				flag = true;
			} 
	 	}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if(rs != null)
			{
				try
				{
					rs.close();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			if(stmt != null)
			{
				try
				{
					stmt.close();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			if(con != null)
			{
				try
				{
					con.close();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		return flag;
	}
	
	/**
	 * db.type defaults to mysql. Only mssql, in any letter case, changes the text, by dropping
	 * every backtick: select * from `Module` becomes select * from Module.
	 */
	public static String getDBSpecificSQL(String query)
	{
		if(!System.getProperty("db.type" , "mysql").equalsIgnoreCase("mssql"))
		{
			return query;
		}
		return query.replaceAll("`", "");
	}
	
	
	/**
	 * Stops the database through ConfUtils unless StartDBServer is set to something other than
	 * true. Failures are logged and printed but not thrown, so callers on cleanup paths carry on.
	 */
	public static void  stopDB()
	{
		if (!System.getProperty("StartDBServer", "true").equalsIgnoreCase("true"))
		{
			return;
		}
		try
		{
			ConfUtils.stopDB();
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Error occured While StopDB :: {0}", e);
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Returns the DDUpdator or XmlUpdator built for the name, or null for unknown names; throws
	 * NullPointerException before the first loadMigrationMappings call.
	 */
	public static Object getUpdator(String confName ) 
	{
		return confNameVsUpdator.get(confName);
	}
	/**
	 * Returns null when no listener was configured or the name is unknown.
	 */
	public static PrePostDOXMLChange getDOXMLChangeListener(String confName) {
		return (PrePostDOXMLChange)confNameVsListener.get( confName);
	}
	
    /**
     * Collects the type, class and listener entries for the name into Properties, leaving out
     * absent ones because Properties rejects null values; a dd configuration with no listener
     * yields only type and class.
     */
    public static Properties getConfigurationProps(String confName) {
        Properties props = new Properties();
        String[] keys = {"type", "class", "listener"};
        HashMap[] maps = {confNameVsType, confNameVsClass, confNameVsListenerClass};
        for (int i = 0; i < keys.length; i++) {
            if (maps[i].get(confName) != null) {
                props.put(keys[i], maps[i].get(confName));
            }
        }
        return props;
    }

    /**
     * Returns a read-only view of the configured list; Collections.unmodifiableList throws
     * NullPointerException for a name with no list.
     */
    public static List getConfigurationList(String confName) {
        return Collections.unmodifiableList((List)confNameVsList.get(confName));
    }

    public static String getConfigurationType(String confName) {
        return (String)confNameVsType.get(confName);
    }

    /**
     * Returns the live list, not a copy.
     */
    public static List getConfigurationNames() {
        return confNames;
    }

	/**
	 * Unboxes the stored Integer, so a file name with no action entry throws NullPointerException.
	 */
	public static int getAction(String reconFileName) {
        return ((Integer)fileVsAction.get(reconFileName)).intValue();
    }

	/**
	 * Same unboxing as getAction: a file with no preference entry throws NullPointerException.
	 */
	public static int getPreference(String reconFileName) {
		return ((Integer)fileVsPreference.get(reconFileName)).intValue();
	}
    
    public static String getPopulator( String reconFileName)
    {
    	return (String) fileVsPopulator.get(reconFileName);
    }

	/**
	 * Returns null when the mappings did not define the property.
	 */
	public static String getPropertyFromMappings(String propName) {
		return mappingsProps.getProperty(propName);

	}
	
	public static int halt() {
		return halt ("Irrevertable exception occurred.");
	}
	/**
	 * Marks the run as failed. It stops the database, appends a fixed message to
	 * server.home/Patch/ppm.err so checkForPPMErrors blocks later runs, prints the reason and
	 * returns 5. Each step handles its own errors, so the marker is still written if stopping the
	 * database fails. After initLog, the printed reason goes to the SYSOUT logger, not the
	 * console.
	 */
	public static int halt(String reason)
	{
		try
		{
			stopDB();
		}
		catch(Exception e)
		{
		}
		try
		{
			FileOutputStream fos = null;
			String errMessage = "Some exception occurred during previous patch installation / uninstallation. Please contact support team.";
			try
			{
				File ppmErrFile = new File(System.getProperty("server.home") + "/Patch/ppm.err");
				// Opened in append mode, so repeated halts add to the file instead of replacing
				// it.
				fos = new FileOutputStream( ppmErrFile, true);
				fos.write( errMessage.getBytes());
			}
			finally
			{
				if (fos != null)
				{
					fos.close();
					fos = null;
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Error Occured while writing ppm.err file :: {0}", e);
			e.printStackTrace();
		}
		System.out.println("\n\nError occurred :: "+reason + "\n\n");
		return 5;
	}

    
	/**
	 * Parses persistence's own dynamic-value-handlers.xml and then each file listed under the
	 * dvh-xml-file configuration, all into one repository. Listed paths are relative to
	 * server.home and are read from the extracted copies. For example,
	 * applications/App.eear/conf/x.xml is read as
	 * <server.home>/eeartemp/applications/App.eear/conf/x.xml, so extractAllEEARs must run first.
	 * Missing files are skipped with a warning. The mappings must define dvh-xml-file, or
	 * getConfigurationList throws.
	 */
	public static void loadAllDVH() throws Exception
	{
		
		DynamicValueHandlerRepositry dvhRepo = new DynamicValueHandlerRepositry();
		dvhRepo.parse(DataDictionary.class.getResource("conf/dynamic-value-handlers.xml"));		
		logger.log(Level.INFO, "Successfully loaded persistence's dynamic-value-handlers.xml");
        Iterator dvhlistItr = getConfigurationList("dvh-xml-file").iterator();
        while(dvhlistItr.hasNext())
        {
        	String dvhFile = (String)dvhlistItr.next();
        	String actualUrl = System.getProperty("server.home") + "/" + dvhFile;
        	actualUrl = actualUrl.replaceAll("/applications/" , "/eeartemp/applications/");
        	File file = new File(actualUrl);
        	if (!file.exists())
        	{
        		logger.log(Level.WARNING, "DVHFile [{0}] not found, hence not loaded.", file);
        		continue;
        	}
        	logger.log(Level.INFO, "Going to load the dvh :: [{0}]", file);
        	dvhRepo.parse(file.toURL());
        	logger.log(Level.INFO, "Successfully loaded.");
        }
	}
	
	public static String getModuleName(String fileName)
	{
		return (String)fileVsModuleName.get(fileName);
	}
	public static String getApplicationName(String fileName)
	{
		return (String)fileVsApplicationName.get(fileName);
	}
	
	/**
	 * Fills a newly added column that has unique value generation. Each row of the table gets a
	 * UniqueValueHolder naming the column's generator and this table, and the DataObject is
	 * written back only when at least one row exists. The column must carry a
	 * UniqueValueGeneration, since its generator name is read without a check.
	 */
	public static void generateValuesForNewUVGColumn(String tableName , String newColName) throws Exception
	{
		
		// A null criteria fetches every row of the table.
		DataObject dobj = DataAccess.get(tableName,(Criteria)null);
		Iterator rowsItr = dobj.getRows(tableName);
		logger.log(Level.INFO, "generateValuesForNewUVGColumn :: dataObject :: {0}", dobj);
		boolean changed = false;
		
		UniqueValueGeneration uvg = MetaDataUtil.getTableDefinitionByName(tableName).getColumnDefinitionByName(newColName).getUniqueValueGeneration();
		while(rowsItr.hasNext())
		{
			Row row = (Row)rowsItr.next();
			UniqueValueHolder uvh= new UniqueValueHolder();
			uvh.setGeneratorName(uvg.getGeneratorName());
			uvh.setTableName(tableName);
			row.set(newColName,uvh);
			dobj.updateRow(row);
			changed= true;
		}
		if (changed)
		{
			logger.log(Level.INFO, "generateValuesForNewUVGColumn :: dataObject :: [{0}]", dobj);
			DataAccess.update(dobj);
		}
	}
	
	/**
	 * Converts the XML at url, checked as a path relative to the working directory, into a
	 * DataObject; returns null when the file is missing. Column 2 of the ConfFile row, added when
	 * the XML lacks one, gets the URL of server.home/url with /eeartemp/applications/ mapped to
	 * /applications/extracted/. For example, eeartemp/applications/App.eear/x.xml is recorded as
	 * <server.home>/applications/extracted/App.eear/x.xml. Column 1 of that row is then copied
	 * into column 2 of UVHValues when the DataObject has that table.
	 */
	public static DataObject parseXMLAndGetDO(String url ) throws Exception
	{
	 	DataObject dobj = null;
	 	logger.log(Level.INFO, "Going to parse the xml [{0}]" , url);
		if((new File(url)).exists())
        {
			 String actualUrl = System.getProperty("server.home")+"/" + url;
			 actualUrl = actualUrl.replaceAll("/eeartemp/applications/" , "/applications/extracted/");
			 logger.log(Level.INFO, "actualURL.toExternalForm :: [{0}]" , new File(actualUrl).toURL().toExternalForm());
			 dobj = Xml2DoConverter.transform(url);
			 Row confFileRow = dobj.getRow("ConfFile");
			 if (confFileRow == null)
			 {
				confFileRow = new Row ( "ConfFile");
				confFileRow.set(2, new File(actualUrl).toURL().toExternalForm());
				dobj.addRow(confFileRow);
			 }
			 else
			 {
				confFileRow.set(2, new File(actualUrl).toURL().toExternalForm());
				dobj.updateRow(confFileRow);
			 }
			 Object uvhValue = confFileRow.get(1);
			 if (dobj.containsTable("UVHValues"))
			 {
				dobj.set("UVHValues",2,uvhValue);
			 }
			 
			 logger.log(Level.INFO, "DO for parsed xml is {0}" , dobj);
        }
		else
		{
			logger.log(Level.WARNING, "No such file found in the specified url :: [{0}]" , url);
		}
		return dobj;
	}
	
	/**
	 * Parses the XML, then hands the DataObject to the named ConfigurationPopulator, created by
	 * reflection, or adds it straight to the database when no populator is named.
	 */
	public static void populate(String url , String populatorClass ) throws Exception
	{
		DataObject dobj = parseXMLAndGetDO(url);
		ConfigurationPopulator populator = null;
	 	if (populatorClass != null)
	 	{
	 		populator = (ConfigurationPopulator)Class.forName(populatorClass).newInstance();
	 		populator.populate(dobj);
        }
	 	else
	 	{
	 		DataAccess.add(dobj);
	 	}
	}
    
    /**
     * Writes the status string for the given code into column 6 of the Application row named
     * ServerContainer. An unknown code leaves the value null. The row must exist, since it is
     * updated without a null check. checkForPPMRevert later looks for the PPM_STARTED and
     * PPM_FAILURE values written here.
     */
    public static void updatePPMStatusInApplicationsTable(int status) throws Exception
    {
    	String statusValue = null;
    	switch (status)
    	{
			case PPM_STARTED:
			{
				statusValue = "PPM_STARTED";
				break;
			}	
			case PPM_FAILURE:
			{
				statusValue = "PPM_FAILURE";
				break;
			}	
			case PPM_COMPLETED:
			{
				statusValue = "PPM_COMPLETED";
				break;
			}	
			case PPM_REVERTED:
			{
				statusValue = "PPM_REVERTED";
				break;
			}	
		}
		DataObject appDO = DataAccess.get("Application",new Criteria(new Column("Application" , "APPLICATIONNAME") , "ServerContainer" , Criteria.EQUAL));
		Row appRow = appDO.getRow("Application");
		appRow.set(6,statusValue);
		appDO.updateRow(appRow);
		logger.log(Level.INFO, "appDO :: [{0}]", appDO);
		DataAccess.update(appDO);
	}
	
	/**
	 * Deletes a file or directory tree depth first, children before their parent, and returns
	 * false when the path does not exist. Anything still present after delete is scheduled with
	 * deleteOnExit for removal when the JVM ends.
	 */
	public static boolean deleteDir(File dir) 
    {
        boolean flag = true;
		if (!dir.exists())
				return false;
		if (dir.isDirectory())
		{
		String children[] = dir.list();
			for (int i = 0; i < children.length ; i++)
			{
				logger.log(Level.INFO, "Deleting the File :: [{0}] is [{1}]", new Object[]{children[i] , flag }); 
				flag = deleteDir(new File(dir,children[i]));
			}
			
		}
		flag =  dir.delete() & flag;
		if (dir.exists())
		{
			dir.deleteOnExit();
		}
		return flag;
    }
	/**
	 * Loads the mappings resource from the class path and reads the transaction-time-out property,
	 * discarding its value; the database is not started.
	 */
	public static void main ( String[] args ) throws Exception
	{
		InputStream mappingsStream = null;
		try
		{
			mappingsStream = UpdateManagerUtil.class.getClassLoader().getResourceAsStream("conf/mappings.xml");
	    	 UpdateManagerUtil.loadMigrationMappings(mappingsStream);                                         
	    	 UpdateManagerUtil.getPropertyFromMappings("transaction-time-out");
		}
		finally
		{
			if (mappingsStream != null)
			{
				mappingsStream.close();
				mappingsStream = null;
			}
		}
	}
	
    /**
     * PrintStream that turns printed text into INFO records on the SYSOUT or SYSERR logger. The
     * overridden methods never write to the System.err passed to the superclass. flush, close and
     * setError do nothing and checkError always reports no error, so the stream never enters an
     * error state.
     */
    public static class DummyLogger extends PrintStream {

        /**
         * Shadows the outer class's logger; the constructor flag picks SYSOUT or SYSERR.
         */
        Logger logger = null;

        public DummyLogger(boolean out) {
            super(System.err);
            if (out) {
                logger = Logger.getLogger("SYSOUT"); //    no I18N
            } else {
                logger = Logger.getLogger("SYSERR"); //    no I18N
            }
        }

        public void flush() {
        }

        public void close() {
        }

        public boolean checkError() {
            return false;
        }

        protected void setError() {
        }

        /**
         * Each byte becomes a separate record holding that byte as one char.
         */
        public void write(int b) {
            logger.log(Level.INFO, String.valueOf((char) b)); //    no I18N
        }

        /**
         * One record per buffer; a null buffer or a length of 0 or less is dropped.
         */
        public void write(byte[] buf, int off, int len) {
            if (buf != null && len > 0) {
                logger.log(Level.INFO, new String(buf, off, len)); //    no I18N
            }
        }

        /**
         * Blank arrays are dropped; others are logged trimmed.
         */
        public void println(char[] ca) {
            if (ca != null && ca.length > 0) {
                String temp = String.valueOf(ca).trim();
                if (temp.length() > 0 && !temp.equals("\n")) {
                    logger.log(Level.INFO, temp); //    no I18N
                }
            }
        }

        /**
         * Spaces and newlines are dropped; any other char is logged.
         */
        public void println(char c) {
            if (c != ' ' && c != '\n') {
                logger.log(Level.INFO, String.valueOf(c)); //    no I18N
            }
        }

        public void println(boolean b) {
            logger.log(Level.INFO, b ? "true" : "false"); //    no I18N
        }

        /**
         * The blank test uses the trimmed text, but the record keeps the untrimmed text;
         * print(Object) below behaves the same way.
         */
        public void println(Object o) {
            if (o != null) {
                String temp = o.toString().trim();
                if (temp.length() > 0 && !temp.equals("\n")) {
                    logger.log(Level.INFO, o.toString()); //    no I18N
                }
            }
        }

        public void print(Object o) {
            if (o != null) {
                String temp = o.toString().trim();
                if (temp.length() > 0 && !temp.equals("\n")) {
                    logger.log(Level.INFO, o.toString()); //    no I18N
                }
            }
        }
    }
}
