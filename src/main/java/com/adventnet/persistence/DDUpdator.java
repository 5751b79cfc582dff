/*
 * Collects data-dictionary paths and, in update, handles them one at a time in the order added.
 * Each file is parsed, compared with the current schema to produce change and revert lists,
 * recorded with setDDChanges, then applied with the listener.
 */
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.DataDictionary;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Applies the schema changes of the data-dictionary files of one dd / sync-dd configuration. */
public class DDUpdator
{
	private static Logger logger = Logger.getLogger(DDUpdator.class.getName());
	private boolean syncMetaData = false;
	private PrePostDDChange listener = null;
	private List ddURLs = new ArrayList();

	public void setSyncMetaData(boolean syncMetaData)
	{
		this.syncMetaData = syncMetaData;
	}

	public void setDDChangeListener(PrePostDDChange listener)
	{
		this.listener = listener;
	}

	/** A data-dictionary file, relative to server.home. */
	public void addDDURL(String path)
	{
		ddURLs.add(path);
	}

	public void update() throws Exception
	{
		// The flag is a static field of DataModelUpdateUtil, so it stays set for every later
		// caller, not only for this updater.
		DataModelUpdateUtil.syncMetaData = syncMetaData;
		// The map is filled once before the loop, so it is not refilled between files.
		DataModelUpdateUtil.fillTableNameVsActualNameMap();
		for (Iterator it = ddURLs.iterator(); it.hasNext();)
		{
			String path = (String) it.next();
			logger.log(Level.INFO, "Going to update the data dictionary :: [{0}]", path);
			// The path is resolved against the server.home property. If that property is unset,
			// new File(null, path) uses the path as it stands.
			DataDictionary newDD = DataModelUpdateUtil.getDataDictionary(new File(System.getProperty("server.home"), path).toURI().toURL());
			// There is one slot per change type, and generateChangesForDD fills both the change
			// and the revert arrays.
			List changes[] = new List[DataModelUpdateUtil.TOTAL_DD_CHANGE_TYPES];
			List revertChanges[] = new List[DataModelUpdateUtil.TOTAL_DD_CHANGE_TYPES];
			DataModelUpdateUtil.generateChangesForDD(newDD, changes, revertChanges);
			DataModelUpdateUtil.setDDChanges(path, this, newDD, changes);
			// Without a listener, a new default PrePostDDChange is created for each file.
			DataModelUpdateUtil.applyDDChanges(changes, revertChanges, listener != null ? listener : new PrePostDDChange());
		}
	}
}
