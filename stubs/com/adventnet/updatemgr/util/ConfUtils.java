package com.adventnet.updatemgr.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.MetaDataAccess;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.UpdateManagerUtil;
import com.adventnet.persistence.WritableDataObject;

import java.sql.Connection;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the product's bundled database control. The database is a machine service here (settings db.url,
 * db.user, db.password): startDB connects, and on a fresh database creates the meta tables and the rows the product ships with.
 */
public class ConfUtils
{
	private static Logger logger = Logger.getLogger(ConfUtils.class.getName());

	public static void startDB(String dir) throws Exception
	{
		try (Connection con = RelationalAPI.getInstance().getConnection())
		{
			if (!UpdateManagerUtil.getColumnNamesFromDB(con, "TableDetails").isEmpty())
			{
				logger.log(Level.INFO, "Connected to the database for [{0}]", dir);
				return;
			}
		}
		logger.log(Level.INFO, "Fresh database: creating the meta tables");
		MetaDataAccess.loadDataDictionary(ConfUtils.class.getClassLoader().getResource("com/adventnet/db/persistence/metadata/conf/meta-dd.xml"), true);
		DataObject dobj = new WritableDataObject();
		Row application = new Row("Application");
		application.set("APPLICATIONNAME", "ServerContainer");
		application.set("DEPENDENCYWEIGHT", 1);
		dobj.addRow(application);
		Row module = new Row("Module");
		module.set("MODULENAME", "Persistence");
		module.set("APPLICATIONNAME", "ServerContainer");
		module.set("EARNAME", "AdventNetPersistence.ear");
		dobj.addRow(module);
		DataAccess.add(dobj);
	}

	public static void stopDB()
	{
		logger.log(Level.INFO, "The database is a machine service: it stays up");
	}

	public static void setPropertiesFromMappings(Properties props)
	{
		System.getProperties().putAll(props);
	}
}
