/*
 * Adds and removes database-registered modules for an update tool's pre/post-process hook. It
 * compares the applicationinfo.xml of each patched eear under eeartemp/applications with the
 * backed-up copy under Patch/<patchversion>/<context>/applications. install registers modules that
 * appear only in the patched file. revert deletes modules that are absent from the backed-up file.
 * Both paths start the database through initializeMickey, build an application-to-modules map from
 * the Application and Module tables, run one transaction per module bracketed by status writes on
 * the ServerContainer Application row, and stop the database in a finally block. install records
 * its progress in the ADDEAR_INSTALLATION_STATE system property, and revert reads it to decide
 * whether cleanup is possible.
 */
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.MetaDataAccess;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.j2ee.deployment.service.DeploymentNotificationInfo;
import com.adventnet.j2ee.deployment.service.internal.ApplicationDescriptor;
import com.adventnet.j2ee.deployment.service.internal.DeploymentObjectsHolder;
import com.adventnet.j2ee.deployment.service.internal.StartupParams;
import com.adventnet.j2ee.deployment.service.internal.XMLUtil;
import com.adventnet.persistence.personality.PersonalityConfigurationUtil;
import com.adventnet.persistence.xml.XmlDoListener;
import com.adventnet.tools.update.PrePostProcessInterface;
import com.adventnet.updatemgr.util.ConfUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.w3c.dom.Element;

public class AddEAR implements PrePostProcessInterface {
	/**
	 * Writes to the shared buffered stream rather than System.out; text without a newline can sit
	 * in the 128-byte buffer until a later println flushes it.
	 */
	public static void print(String str) {
		out.print(str);
	}
	public static void println(String str) {
		out.println(str);
	}
    /**
     * Prints args[0] padded with spaces to 50 columns, then args[1] and a newline; a first
     * argument of 50 or more characters gets no padding, and fewer than two arguments throw
     * ArrayIndexOutOfBoundsException.
     */
    public static void main (String[] args){
    	out.print(args[0]);
    	for (int i = args[0].length(); i < 50; i++) {
    		out.print(" ");
    	}
    	out.println(args[1]);
    }
	/**
	 * Assigned once in the static block below, which runs at class initialization, so main, print
	 * and println can use it even though they appear earlier in the source.
	 */
	public static PrintStream out = null;
	static {
		// Wraps the process's standard output descriptor directly, so this stream is unaffected by
		// System.setOut, and autoflush makes every println flush the 128-byte buffer.
		FileOutputStream fos = new FileOutputStream(FileDescriptor.out);
		out = new PrintStream(new BufferedOutputStream(fos, 128), true );
	}
	/**
	 * Codes accepted by updatePPMStatusInApplicationsTable, each mapped to the string of the same
	 * name that is stored in the ServerContainer Application row.
	 */
	public static final int PPM_STARTED = 1;
	public static final int PPM_FAILURE = 2;
	public static final int PPM_COMPLETED = 3;
	public static final int PPM_REVERTED = 4;
	private static final String CLASS_NAME = AddEAR.class.getName();
	private static Logger logger = Logger.getLogger(CLASS_NAME);
	/**
	 * Returned unchanged by getErrorMsg; nothing in this class modifies it.
	 */
	String error = "Problem in post invocation";
	boolean result = false;
	String backupDir = null;
	boolean isCompleted;

	/**
	 * Both archives are looked up relative to the server home passed to initializeMickey, and each
	 * one that exists and contains META_DD_XML has its data dictionary loaded.
	 */
	private static final String ADVPERS_JAR = "server" + File.separator +
	"default" + File.separator + "lib"+ File.separator + "AdventNetPersistence.jar" ;
	private static final String ADVPERS_UJAR = "server" + File.separator +
	"default" + File.separator + "lib" + File.separator + "AdventNetPersistence.ujar" ;
	private static final String META_DD_XML = "com/adventnet/db/persistence/metadata/conf/meta-dd.xml";
	/**
	 * Paths stored in ModuleInstance and ConfFile rows are rewritten from TEMP_APPLICATIONS to
	 * EXTRACTED_DIR, so the rows point at the final extracted location instead of the temporary
	 * copy being installed from.
	 */
	private static final String EXTRACTED_DIR = "applications/extracted/";
	private static final String TEMP_APPLICATIONS = "eeartemp/applications/";
	
	/**
	 * PERSISTENCE_DVH is resolved as a classpath resource, while the four container files below
	 * are plain paths relative to the working directory and are loaded only if they exist.
	 */
	private static final String PERSISTENCE_DVH = "com/adventnet/db/persistence/metadata/conf/dynamic-value-handlers.xml";
	private static final String CORE_DVH = "applications/extracted/AdventNetServerContainer.eear/AdventNetCoreContainer.ear/conf/dynamic-value-handlers.xml";
	private static final String SECURITY_DVH = "applications/extracted/AdventNetServerContainer.eear/AdventNetSecurity.ear/conf/dynamic-value-handlers.xml";
	private static final String REPORTING_DVH = "applications/extracted/AdventNetServerContainer.eear/AdventNetReporting.ear/conf/dynamic-value-handlers.xml";
	private static final String WORKENGINE_DVH = "applications/extracted/AdventNetServerContainer.eear/AdventNetWorkEngine.ear/conf/dynamic-value-handlers.xml";
		
	/**
	 * Values of the ADDEAR_INSTALLATION_STATE system property; install advances it as it goes, and
	 * revert in the same JVM branches on it, treating an unset property as
	 * ADDEAR_SUCCESSFULLY_INSTALLED.
	 */
	static final String ADDEAR_INSTALLATION_STATE = "ADDEAR_INSTALLATION_STATE";
	static final String ADDEAR_INSTALLATION_STARTED = "ADDEAR_INSTALLATION_STARTED";
	static final String ADDEAR_SUCCESSFULLY_INSTALLED = "ADDEAR_SUCCESSFULLY_INSTALLED";
	static final String ADDEAR_CREATETABLES_COMPLETED = "ADDEAR_CREATETABLES_COMPLETED";
	static final String ADDEAR_DROPTABLES_STARTED = "ADDEAR_DROPTABLES_STARTED"; 
	static final String ADDEAR_EXCEPTION_CREATETABLES = "ADDEAR_EXCEPTION_CREATETABLES";
	static final String ADDEAR_EXCEPTION_REVERTED = "ADDEAR_EXCEPTION_REVERTED";
	/**
	 * TRANSACTION_STATE is set to begin, commit or rollback around each install transaction; the
	 * revert path does not set it.
	 */
	static final String TRANSACTION_STATE = "TRANSACTION_STATE";
	static final String TRANSACTION_BEGIN = "TRANSACTION_BEGIN";
	static final String TRANSACTION_COMMIT = "TRANSACTION_COMMIT";
	static final String TRANSACTION_ROLLBACK = "TRANSACTION_ROLLBACK";

    /**
     * Only on Windows is each backslash replaced with a forward slash (the regex "\\\\" matches
     * one backslash), so the endsWith checks on "eear/META-INF/applicationinfo.xml" work on every
     * platform.
     */
    private static String replaceBackSlashWithSlash(String str)
    {
        String osName = System.getProperty("os.name");
        if ( osName.indexOf("Windows") != -1 ) {
            str =  str.replaceAll("\\\\", "/");
        }
        return str;
    }

	/**
	 * Substitutes the platform separator for "/" when a zip entry is stored with native
	 * separators; on systems whose separator is "/", this returns the string unchanged.
	 */
	private static String replaceSlashWithBackSlash(String str) {
		str = str.replace("/", File.separator);
		return str;
	}

	/**
	 * Starts the database and then loads metadata in a fixed order: the core data dictionary, all
	 * module dictionaries, the ready flag, the pending-patch check, and finally the Persistence
	 * personality configuration. The check can throw and abort the caller before any module work
	 * begins.
	 */
	public static void initializeMickey(String serverHome) throws Exception {
		ConfUtils.startDB(serverHome);
		logger.log(Level.INFO, "database started");
		String[] archiveFiles = new String[] { ADVPERS_JAR, ADVPERS_UJAR };
		// Both archive names are tried, so if both files exist with the entry, the dictionary is
		// loaded twice.
		for (int i = 0; i < archiveFiles.length; i++) {
			File archiveFile = new File(serverHome + File.separator
					+ archiveFiles[i]);
			if (archiveFile.exists()) {
				ZipFile pJarFile = new ZipFile(archiveFile.getAbsoluteFile());
				ZipEntry dirEntry = pJarFile.getEntry(META_DD_XML);
				// Retries the lookup with native separators, for archives whose entry names were
				// written that way.
				if (dirEntry == null) {
					System.out
							.println("Getting the zip entry in windows format");
					dirEntry = pJarFile
							.getEntry(replaceSlashWithBackSlash(META_DD_XML));
				}
				// The zip is only probed for the entry and is closed before loading, because the
				// dictionary is then read through a jar: URL of the form jar:<archive
				// URL>!/<META_DD_XML>.
				pJarFile.close();
				if (dirEntry != null) {
					URL metaDDURL = new URL("jar:"
							+ archiveFile.toURL().toExternalForm() + "!/"
							+ META_DD_XML);
					System.out.println("metaDDURL :: " + metaDDURL);
					MetaDataUtil.loadDataDictionary(metaDDURL, false);
				}
			}
		}

		System.out
				.println("Going to invoke SchemaBrowserUtil.loadAllModuleDD");

		SchemaBrowserUtil.loadAllModuleDD();
		// Marked ready only after every module dictionary has been loaded.
		SchemaBrowserUtil.setReady(true);
		System.out.println("All Module DDs has been loaded.");

		// Runs before personality configuration, so a database left in PPM_STARTED or PPM_FAILURE
		// stops initialization with a RuntimeException.
		checkForPPMRevert();
		PersonalityConfigurationUtil.initializePersonalityConfiguration(
				"Persistence", null);
		System.out.println("Loaded the persistence personality-configurations");
	}

    /**
     * Returns 1 both when there is nothing to install and on success, and 5 when any exception
     * escapes. A failure on one module stops the loop, but modules committed earlier stay
     * committed.
     */
    public int install(Properties props) {
        DataObject populateDo;        
		logger.log(Level.SEVERE, "Entered AddEAR install method :: {0}", props);

		// With patchversion P and context C on Unix, this yields "Patch/P/C/"; missing properties
		// become the text "null" in the path.
		String backupDir = "Patch" + File.separator
				+ props.getProperty("patchversion") + File.separator
				+ props.getProperty("context") + File.separator;
		logger.log(Level.INFO, "backupDir :: [{0}]", backupDir);

		List appsFileList = new ArrayList();
		// proceed is true only if the backed-up applications tree holds at least one
		// eear/META-INF/applicationinfo.xml; when it is false, the method returns before the
		// database is started.
		boolean proceed = fillFilesInList(new File(backupDir
				+ "/applications"), appsFileList);
		logger.log(Level.INFO, "appsFileList :: [{0}]", appsFileList);
		logger.log(Level.INFO, "proceed :: [{0}]", proceed);
		if (!proceed) { // Nothing to Install
			System.out.println("Coming out of AddEAR install method.");
			return 1;
		}

		try {
			System.setProperty("tier-type", "BE");
			System.setProperty("server.home", "." + File.separator);
			// Everything after this point runs with the database started, which the outer finally
			// block stops again whatever the outcome.
			initializeMickey("..");

			Map appNameVsModuleNames = new HashMap();
			HashMap dependencyWeights = new HashMap();
			// Column 1 of each Application row is its name, and column 8 is stored as that
			// application's dependency weight; each application also starts with an empty module
			// list, filled in below.
			Iterator it = DataAccess.get("Application", (Criteria) null)
					.getRows("Application");
			while (it.hasNext()) {
				Row applrow = (Row) it.next();
				String appname = (String) applrow.get(1);
				dependencyWeights.put(appname, applrow.get(8));
				appNameVsModuleNames.put(appname, new ArrayList());
			}

			logger.log(Level.INFO, "dependencyWeights :: [{0}]",
					dependencyWeights);
			DeploymentObjectsHolder.setDependencyWeights(dependencyWeights);

			it = DataAccess.get("Module", (Criteria) null).getRows("Module");
			while (it.hasNext()) {
				Row row = (Row) it.next();
				// Column 3 is the owning application and column 1 the module name; every module's
				// application must already be a key in the map built above.
				String applname = (String) row.get(3);
				String modulename = (String) row.get(1);
				((List) appNameVsModuleNames.get(applname)).add(modulename);
			}

			logger.log(Level.INFO, "appNameVsModuleNames :: {0}",
					appNameVsModuleNames);

			for (int i = 0; i < appsFileList.size(); i++) {
				String fileName = (String) appsFileList.get(i);
				// Only the applicationinfo.xml files of eears are processed; every other backed-up
				// file is skipped.
				if (!fileName.endsWith("eear/META-INF/applicationinfo.xml")) {
					continue;
				}

				String eearName = getEEARName(fileName);
				// The new descriptor is read from the patched copy under eeartemp and the old one
				// from the backup, and both use the same application and extraction URLs; the
				// extract directory is set for this eear before either is built.
				URL appURL = new File("applications/" + eearName).toURL();
				URL extractedURL = new File(TEMP_APPLICATIONS + eearName
						+ "/").toURL();
				URL applInfoURL = new File(TEMP_APPLICATIONS + eearName
						+ "/META-INF/applicationinfo.xml").toURL();
				URL oldApplInfoURL = new File(backupDir + "/applications/"
						+ eearName + "/META-INF/applicationinfo.xml").toURL();
				StartupParams.extractDir = TEMP_APPLICATIONS + eearName
						+ "/";

				logger.log(Level.INFO, "appURL :: [{0}]", appURL);
				logger.log(Level.INFO, "extractedURL :: [{0}]", extractedURL);
				InputStream applInfoIS = null;
				InputStream oldApplInfoIS = null;
				ApplicationDescriptor appDesc;
				ApplicationDescriptor oldAppDesc;
				// If either file cannot be opened or parsed, the exception leaves the loop and the
				// method returns 5; the finally block closes whichever streams were opened.
				try {
					oldApplInfoIS = oldApplInfoURL.openStream();
					Element oldApplInfoElem = XMLUtil.validateXML(oldApplInfoIS);
					applInfoIS = applInfoURL.openStream();
					Element applInfoElem = XMLUtil.validateXML(applInfoIS);

					appDesc = new ApplicationDescriptor(
							appURL, extractedURL, applInfoElem);
					oldAppDesc = new ApplicationDescriptor(
							appURL, extractedURL, oldApplInfoElem);
				} finally {
					if (applInfoIS != null) {
						applInfoIS.close();
					}
					if (oldApplInfoIS != null) {
						oldApplInfoIS.close();
					}
				}

				logger.log(Level.INFO, "appDesc.getAppVo() :: {0}", appDesc
						.getAppVo());
				// The application name comes from column 1 of the new descriptor's Application
				// row, and it is used to look up the modules already registered in the database.
				String applName = getApplName(appDesc.getAppVo());
				logger.log(Level.INFO,
						"appDesc.getModulesAndInstances :: {0}", appDesc
								.getModulesAndInstances());
				List newModuleNames = getModuleNames(appDesc
						.getModulesAndInstances());
				logger.log(Level.INFO,
						"newModuleNames from new applicationinfo.xml :: {0}",
						newModuleNames);

				List oldModuleNames = getModuleNames(oldAppDesc
						.getModulesAndInstances());
				logger.log(Level.INFO,
						"oldModuleNames from old applicationinfo.xml :: {0}",
						oldModuleNames);

				List moduleNamesFromDB = (List) appNameVsModuleNames
						.get(applName);
				logger.log(Level.INFO, "ModuleNames from DB :: {0}",
						moduleNamesFromDB);
				// A module is added only when it is absent from both the old applicationinfo.xml
				// and the database, so modules that are already registered or already shipped are
				// never re-added.
				for (int j = 0; j < newModuleNames.size(); j++) {
					if (oldModuleNames.contains(newModuleNames.get(j))
							|| moduleNamesFromDB
									.contains(newModuleNames.get(j))) {
						continue;
					}

					String newModName = (String) newModuleNames.get(j);
					logger.log(Level.INFO,
							"Going to add the new EAR :: [{0}]",
							newModName);
					DataObject modInsDo = appDesc.getModulesAndInstances();
					// Column 4 of the module's row names the ear directory inside the eear; it
					// locates the conf files read below.
					String earName = getEARName(newModName, modInsDo);
					// Takes from the descriptor only the rows linked to this module's Module row,
					// across all its tables.
					DataObject newDo = modInsDo
							.getDataObject(modInsDo.getTableNames(), modInsDo
									.getRow("Module",
											new Criteria(new Column(
													"Module", "MODULENAME"),
													newModName, Criteria.EQUAL)));
					// Example: a column-5 value of "eeartemp/applications/X.eear/Y.ear" becomes
					// "applications/extracted/X.eear/Y.ear"; only the first ModuleInstance row is
					// rewritten.
					Row row = newDo.getRow("ModuleInstance");
					Object extractedDir = row.get(5);
					row.set(5, extractedDir.toString()
							.replaceAll(TEMP_APPLICATIONS, EXTRACTED_DIR));
                    //set TCID explicitly in this table.
                    newDo.set("ModuleInstance", "TCID", "BE1");        
					logger.log(Level.INFO, "newModuleDO :: {0}", newDo);

					// Written before begin(), so it is outside this module's transaction. Only the
					// success branch replaces it with PPM_COMPLETED, which leaves PPM_STARTED for
					// checkForPPMRevert to refuse on a later startup if this module fails.
					updatePPMStatusInApplicationsTable(PPM_STARTED);
					DataAccess.getTransactionManager().begin();
					System.setProperty(TRANSACTION_STATE,
							TRANSACTION_BEGIN);
					boolean success = false;
					try {
						System.setProperty(ADDEAR_INSTALLATION_STATE,
								ADDEAR_INSTALLATION_STARTED);
						DataAccess.add(newDo);
						
						File dataDictFile = new File(TEMP_APPLICATIONS
								+ eearName + "/" + earName
								+ "/conf/data-dictionary.xml");
						// Loading with true is what moves the state to
						// ADDEAR_CREATETABLES_COMPLETED. On failure, the partial tables are
						// dropped before rethrowing, and if dropTables itself fails, the state
						// stays ADDEAR_EXCEPTION_CREATETABLES, which revert refuses to clean up.
						if (dataDictFile.exists()) {
							try {
								MetaDataAccess.loadDataDictionary(
										dataDictFile.toURL(), true);
								System.setProperty(ADDEAR_INSTALLATION_STATE, ADDEAR_CREATETABLES_COMPLETED);
							} catch (Exception e) {
								e.printStackTrace();
								System.setProperty(
										ADDEAR_INSTALLATION_STATE,
										ADDEAR_EXCEPTION_CREATETABLES);
								DataAccess.dropTables(newModName);
								System.setProperty(
										ADDEAR_INSTALLATION_STATE,
										ADDEAR_EXCEPTION_REVERTED);
								throw e;
							}
						} else {
							logger.log(Level.INFO,
									"ddFile [{0}] does not exists",
									dataDictFile);
						}
						

						// initializing the dvh
						XmlDoListener xmlDoListener = new XmlDoListener();
						xmlDoListener.populateDynamicValueGenerators(XmlDoListener.class.getClassLoader().getResource(PERSISTENCE_DVH));							
				        loadDVH(xmlDoListener, new File(CORE_DVH), "CoreContainer");
						loadDVH(xmlDoListener, new File(SECURITY_DVH), "Security");
						loadDVH(xmlDoListener, new File(REPORTING_DVH), "Reporting");
						loadDVH(xmlDoListener, new File(WORKENGINE_DVH), "WorkEngine");					
						
						File persFile = new File(TEMP_APPLICATIONS
								+ eearName + "/" + earName
								+ "/conf/personality-configuration.xml");
						// The module's personality configuration is optional; when present, its
						// rows are added and the tables it implies are created inside the same
						// transaction.
						if (persFile.exists()) {
							DataObject persDO = PersonalityConfigurationUtil.initializePersonalityConfiguration(
									newModName, persFile.toURL());
							DataAccess.add(persDO);
							logger.log(Level.INFO, "persDO :: {0}", persDO);
							DataAccess.createTables(SchemaBrowserUtil
									.updateSBWithPCData(persDO));
						} else {
							logger.log(Level.INFO,
									"persFile [{0}] does not exists",
									persFile);
						}

						DeploymentNotificationInfo notificationInfo = new DeploymentNotificationInfo(
								applName,
								newModName,
								new File(TEMP_APPLICATIONS
										+ eearName + "/"
										+ earName + "/")
										.toURL(), false);

			            loadDVH(xmlDoListener, new File(TEMP_APPLICATIONS + eearName + "/" + earName + "/conf/dynamic-value-handlers.xml"), newModName);
						
						xmlDoListener
								.populateConfFiles(notificationInfo);
						// The LIKE pattern selects every ConfFile row whose URL contains
						// "/eeartemp/", not only this module's rows, and each one has its column-2
						// path rewritten to the extracted location.
						populateDo = DataAccess.get("ConfFile",
								new Criteria(new Column("ConfFile",
										"URL"), "*/eeartemp/*", Criteria.LIKE));
						Iterator confFileItr = populateDo.getRows("ConfFile", (Criteria) null);
						while (confFileItr.hasNext()) {
							row = (Row) confFileItr.next();
							String url = (String) row.get(2);
							row.set(2, url.replaceAll(TEMP_APPLICATIONS,
									EXTRACTED_DIR));
							populateDo.updateRow(row);
						}
						DataAccess.update(populateDo);
						success = true;
					} catch (Exception e) {
						success = false;
						e.printStackTrace();
						// Tables are dropped here only if the data dictionary loaded successfully;
						// if the inner handler already dropped them, the state is
						// ADDEAR_EXCEPTION_REVERTED and nothing is dropped twice.
						if (System.getProperty(ADDEAR_INSTALLATION_STATE).equals(ADDEAR_CREATETABLES_COMPLETED)) {
							System.setProperty(ADDEAR_INSTALLATION_STATE, ADDEAR_DROPTABLES_STARTED);
							DataAccess.dropTables(newModName);
							System.setProperty(ADDEAR_INSTALLATION_STATE, ADDEAR_EXCEPTION_REVERTED);
						}
					
						throw e;
					} finally {
						// Success writes PPM_COMPLETED inside the transaction and then commits;
						// any failure rolls back, and the rethrown exception reaches the outer
						// catch.
						if (success) {
							updatePPMStatusInApplicationsTable(PPM_COMPLETED);
							DataAccess.getTransactionManager().commit();
							System.setProperty(TRANSACTION_STATE, TRANSACTION_COMMIT);
							System.setProperty(ADDEAR_INSTALLATION_STATE, ADDEAR_SUCCESSFULLY_INSTALLED);
						} else {
							DataAccess.getTransactionManager().rollback();
							System.setProperty(TRANSACTION_STATE, TRANSACTION_ROLLBACK);
						}
					}
				}

			}// for-loop ends
		} catch (Exception e) {
			e.printStackTrace();
			return 5;
		}
        finally {
			try {
				// The wait property is set before stopping, and a failure to stop is only printed,
				// so it never changes the return code.
				System.setProperty("waitAfterDBStop", "60");
				ConfUtils.stopDB();
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
		System.out.println("Coming out of AddEAR install method.");
		return 1;
	}

	/**
	 * Keeps the path segment after the first "applications/" (13 characters). Example:
	 * "Patch/P/C/applications/X.eear/META-INF/applicationinfo.xml" gives "X.eear". The path must
	 * contain that segment and a later "/".
	 */
	public static String getEEARName(String fileName) {
		fileName = fileName.substring(fileName.indexOf("applications/") + 13);
		fileName = fileName.substring(0, fileName.indexOf("/"));
		return fileName;
	}

	/**
	 * Returns false when the File is not a listable directory. The recursive call is placed before
	 * "|| proceed" so that it always runs and every nested file is added, even after a match has
	 * been found.
	 */
	public static boolean fillFilesInList(File filesToBeInstalled, List fileList) {
        boolean proceed = false;
        File files[] = filesToBeInstalled.listFiles();
        if (files == null) {
            return false;
        }
        File f;
        for (int i = 0; i < files.length; i++) {
            f = files[i];
            if (f.isDirectory()) {
                proceed = fillFilesInList(f, fileList) || proceed;
            } else {
                // Paths are stored with forward slashes, so callers can test suffixes and cut path
                // segments without caring about the platform.
                String relativePath = replaceBackSlashWithSlash(f.toString());
                logger.log(Level.INFO, "name :: [{0}]",relativePath);
                if(relativePath.endsWith("eear/META-INF/applicationinfo.xml")){
                	proceed = true;
                }
                fileList.add(relativePath);
            }
        }
        return proceed;
	}

    /**
     * Missing files are skipped silently; modName is used only in the log message.
     */
    private static void loadDVH(XmlDoListener xmlDoListener, File dvhXML, String modName) throws Exception {		
		if (dvhXML.exists()) {
			xmlDoListener.populateDynamicValueGenerators(dvhXML.toURL());
			logger.log(Level.INFO, "[{0}] DVH xml loaded successfully.", modName);
		}	
	}

	/**
	 * Returns column 1 of the first Application row of the descriptor's DataObject.
	 */
	public static String getApplName(DataObject appDO) throws Exception{ 	
		return (String) appDO.getRow("Application").get(1);
	}
	
	/**
	 * Collects column 1 of every Module row, in the order the DataObject returns them; an empty
	 * table yields an empty list.
	 */
	public static List<String> getModuleNames(DataObject modInsDo) throws Exception{
		List<String> modNames = new ArrayList<String>();
		Iterator it = modInsDo.get("Module", 1);
		while(it.hasNext()) {
			modNames.add((String)it.next()); 
		}		
		return modNames;
	}
	
	/**
	 * Returns column 4 of the first Module row whose MODULENAME equals moduleName, or null when no
	 * row matches.
	 */
	public static String getEARName(String moduleName, DataObject moduleInstDo) throws Exception{
		Iterator it = moduleInstDo.getRows("Module", new Criteria(new Column("Module", "MODULENAME"), moduleName, Criteria.EQUAL));
		Row row = it.hasNext() ? (Row)it.next(): null;		
		return row != null? (String)row.get(4): null;
	}

    public String getErrorMsg() {
        return error;
    }

    /**
     * Always asks the update tool to back up files and names no specific files to modify.
     */
    public boolean isFilesToBeBackedUp() {
        return true;
    }    
    
    public Object[] getFilesToModify() {
        return null;
    }
    
    
	/**
	 * Do the necessary cleanup.. ie.. tables and personality configuration...
	 */
    public int revert(Properties props) {
		// Acts only when the recorded state is ADDEAR_SUCCESSFULLY_INSTALLED or unset, as in a
		// fresh JVM. It throws when partial tables may remain, and does nothing for
		// ADDEAR_EXCEPTION_REVERTED, ADDEAR_INSTALLATION_STARTED or ADDEAR_CREATETABLES_COMPLETED.
		// It returns 5 if cleanup throws, and 1 otherwise.
		logger.log(Level.SEVERE, "Entered AddEAR revert method :: {0}", props);
		String backupDir = "Patch" + File.separator
				+ props.getProperty("patchversion") + File.separator
				+ props.getProperty("context") + File.separator;
		logger.log(Level.INFO, "backupDir :: [{0}]", backupDir);		
		String state = System.getProperty(ADDEAR_INSTALLATION_STATE, ADDEAR_SUCCESSFULLY_INSTALLED);
		logger.log(Level.INFO, "state :: [{0}]", state);		
		if(state.equals(ADDEAR_SUCCESSFULLY_INSTALLED)) {
			List appsFileList = new ArrayList();
			boolean proceed = fillFilesInList(new File(backupDir + File.separator + "applications"), appsFileList);
			logger.log(Level.INFO, "appsFileList :: {0}", appsFileList);
			logger.log(Level.INFO, "proceed :: [{0}]", proceed);
			if (proceed) {
				try {
					System.setProperty("tier-type", "BE");
					System.setProperty("server.home", "./");
					initializeMickey("..");
					
					Map appNameVsModuleNames = new HashMap();
					HashMap dependencyWeights = new HashMap();
					Iterator it = DataAccess.get("Application", (Criteria)null).getRows("Application");
					
					while (it.hasNext()) {
						Row applrow = (Row) it.next();
						String appname = (String) applrow.get(1);
						dependencyWeights.put(appname, applrow.get(8));
						appNameVsModuleNames.put(appname, new ArrayList());
					}

					logger.log(Level.INFO, "dependencyWeights :: [{0}]", dependencyWeights);
					
					DeploymentObjectsHolder.setDependencyWeights(dependencyWeights);
					
					// Reads Module, ModuleInstance and ModuleTier in one query; only the Module
					// rows feed the application-to-modules map.
					List tableList = new ArrayList();
					tableList.add("Module");
					tableList.add("ModuleInstance");
					tableList.add("ModuleTier");
					
					DataObject allModuleElementsDO = DataAccess.get(tableList, (Criteria)null);
					it = allModuleElementsDO.getRows("Module");
			
					while (it.hasNext()) {
						Row row = (Row) it.next();
						String applname = (String) row.get(3);
						String modulename = (String) row.get(1);
						((List) appNameVsModuleNames.get(applname)).add(modulename);
					}

					logger.log(Level.INFO, "appNameVsModuleNames :: {0}", appNameVsModuleNames);
								
					for (int i = 0; i < appsFileList.size(); i++) {
						String fileName = (String) appsFileList.get(i);
						if (!fileName.endsWith("eear/META-INF/applicationinfo.xml")) {
							continue;
						}
											
						String eearName = getEEARName(fileName);
						URL appURL = new File("applications/" + eearName).toURL();
						URL extractedURL = new File(TEMP_APPLICATIONS + eearName + "/").toURL();
						URL oldApplInfoURL = new File(backupDir + "/applications/" + eearName + "/META-INF/applicationinfo.xml").toURL();
						URL applInfoURL = new File(TEMP_APPLICATIONS + eearName + "/META-INF/applicationinfo.xml").toURL();
						StartupParams.extractDir = TEMP_APPLICATIONS + eearName + "/";
						logger.log(Level.INFO, "appURL :: [{0}]", appURL);
						logger.log(Level.INFO, "extractedURL :: [{0}]", extractedURL);
						InputStream applInfoIS = null;
						InputStream oldApplInfoIS = null;
						ApplicationDescriptor oldAD;
						ApplicationDescriptor currentAD;
						try {
							applInfoIS = applInfoURL.openStream();							
							Element applInfoElem 			= XMLUtil.validateXML(applInfoIS);
							oldApplInfoIS = oldApplInfoURL.openStream();							
							Element oldApplInfoElem 			= XMLUtil.validateXML(oldApplInfoIS);							

							// Here the backup holds the pre-patch file and eeartemp holds the
							// patched one, so a module listed only in the patched file is one that
							// install added.
							oldAD 		= new ApplicationDescriptor(appURL, extractedURL, oldApplInfoElem);
							currentAD 	= new ApplicationDescriptor(appURL, extractedURL, applInfoElem);
						} finally {
							if (oldApplInfoIS != null) {
								oldApplInfoIS.close();
							}
							if (applInfoIS != null) {
								applInfoIS.close();
							}
						}
						logger.log(Level.INFO, "appDesc.getAppVo() :: {0}", oldAD.getAppVo());
						String applName = getApplName(oldAD.getAppVo());							
						logger.log(Level.INFO, "appDesc.getModulesAndInstances :: {0}", oldAD.getModulesAndInstances());
						
						List oldModuleNames = getModuleNames(oldAD.getModulesAndInstances());
						logger.log(Level.INFO, "oldModuleNames from old (patch) applicationinfo.xml :: {0}", oldModuleNames);
						
						List curModuleNames = getModuleNames(currentAD.getModulesAndInstances());
						logger.log(Level.INFO, "curModuleNames from current (eeartemp) applicationinfo.xml :: {0}", curModuleNames);
						
						List existingModuleNames = (List) appNameVsModuleNames.get(applName);
						logger.log(Level.INFO, "existingModuleNames :: {0}", existingModuleNames);

						for (int j = 0; j < curModuleNames.size(); j++) {								
							String curModName = (String) curModuleNames.get(j);
							logger.log(Level.INFO, "Processing the module :: [{0}]", curModName);
							// Only modules missing from the backed-up file are deleted; modules
							// present in both versions are left alone.
							if(!oldModuleNames.contains(curModName)) {
								//Need to delete this module
			                    logger.log(Level.INFO, "Deleting the module :: [{0}]", curModName);
			                    DataObject crData = null;
			                    getEARName(curModName, allModuleElementsDO);
							    updatePPMStatusInApplicationsTable(PPM_STARTED);
								DataAccess.getTransactionManager().begin();
								boolean success = false;
	                            // ConfigurationRecord rows owned by the module are fetched before
	                            // its Module row is deleted, so they can still be found through
	                            // ModuleOwnedCR.
	                            crData = DataAccess.get("ConfigurationRecord", new Criteria(new Column("ModuleOwnedCR", "OWNERMODULENAME"), curModName, Criteria.EQUAL));
	                            DataObject modDO = DataAccess.get("Module", new Criteria(new Column("Module", "MODULENAME"), curModName, Criteria.EQUAL));
	                            logger.log(Level.INFO, "modDO :: {0}", modDO);
	                            modDO.deleteRows("Module", (Criteria) null);
	                            logger.log(Level.INFO, "modDO after modification :: {0}", modDO);
	                            DataAccess.update(modDO);
	                            logger.log(Level.INFO, "modDO after updating in DB :: {0}", modDO);
	                            try{									

								// Cleanup order inside the transaction: personality configuration,
								// the module's tables, then its configuration records; any failure
								// rolls back and returns 5 from the outer catch.
								PersonalityConfigurationUtil.removePersonalityConfiguration(curModName);
								logger.log(Level.INFO, "removed PersonalityConfiguration");
								DataAccess.dropTables(curModName); 
								logger.log(Level.INFO, "Dropped all the tables pertaining to this modulename :: [{0}]", curModName);
								logger.log(Level.INFO, "crData :: {0}", crData);
								crData.deleteRows("ConfigurationRecord", (Criteria) null);
								DataAccess.update(crData);
								logger.log(Level.INFO, "crData after updating the DB :: {0}", crData);
								success = true;
	                            } catch(Exception e) {
	                            	e.printStackTrace();
	                            	throw e;
	                            }
	                            finally {
	                            	if (success) {							
										updatePPMStatusInApplicationsTable(PPM_COMPLETED);
	                            		DataAccess.getTransactionManager().commit();
	                            	}
	                            	else {
	                            		DataAccess.getTransactionManager().rollback();
	                            	}
	                            }
		                    }
		                }
					 
					}// end of for(all modules exists in mickey)
				} catch (Exception e) {
					e.printStackTrace();
					return 5;
				} finally {
					try {						
						System.setProperty("waitAfterDBStop", "60");
						ConfUtils.stopDB();						
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		else if(state.equals(ADDEAR_EXCEPTION_CREATETABLES) || state.equals(ADDEAR_DROPTABLES_STARTED) ) {
			// Thrown before the database is started and not caught here, so it propagates to the
			// update tool.
			throw new RuntimeException("Exception occurred while dropping the partially created tables, hence cannot be cleaned up in revert.");
		}
		else if(state.equals(ADDEAR_EXCEPTION_REVERTED)) {
			//partially created tables were already dropped, nothing to be done
		}
		
		System.out.println("Coming out of AddEAR revert method.");
		return 1;
	}
	
    /**
     * Runs its query only while the checkForPPMRevert property is not "false". After one clean
     * pass it sets the property to "false", so later initializations in the same JVM skip the
     * check.
     */
    private static void checkForPPMRevert() throws Exception {
    	if(System.getProperty("checkForPPMRevert", "true").equals("true")) {
			// Any Application row whose STATUS is PPM_STARTED or PPM_FAILURE means an earlier run
			// did not finish; the message is printed to out and initialization is aborted.
			DataObject appDO = DataAccess.get("Application",
					new Criteria(new Column("Application", "STATUS"), new String[]{"PPM_STARTED", "PPM_FAILURE"}, Criteria.IN));
			System.out.println("appDO :: [" + appDO + "]");
			if(appDO.size("Application")>0){
				out.println("PPM Installation failed. Please contact the support team.");
				throw new RuntimeException("PPM Installation has not been successfully applied/reverted. Please contact the support team.");
			}    	
    		System.setProperty("checkForPPMRevert", "false");
    	}
    }	
    
    /**
     * Maps the code to its status string; any other int leaves the value null, and that null is
     * what gets written.
     */
    public static void  updatePPMStatusInApplicationsTable(int status) throws Exception {
    	String value = null;
    	switch(status) {
	    	case PPM_STARTED: value ="PPM_STARTED";
	    	break;
	    	case PPM_FAILURE: value = "PPM_FAILURE";
	    	break;
	    	case PPM_COMPLETED: value = "PPM_COMPLETED";
	    	break;
	    	case PPM_REVERTED: value = "PPM_REVERTED";
	    	break;
    	}
		// Only the ServerContainer Application row is updated: column 6 is set and the row is
		// written back at once.
		DataObject appDO = DataAccess.get("Application",
				new Criteria(new Column("Application", "APPLICATIONNAME"), "ServerContainer", Criteria.EQUAL));
		Row row = appDO.getRow("Application");
		row.set(6, value);
		appDO.updateRow(row);
		System.out.println("appDO :: [" + appDO + "]");
		DataAccess.update(appDO);
    }

}
