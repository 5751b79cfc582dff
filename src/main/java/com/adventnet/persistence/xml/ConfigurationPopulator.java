package com.adventnet.persistence.xml;

import com.adventnet.persistence.DataObject;

/** Populates the rows of a data file in its own way, in place of DataAccess.add. */
public interface ConfigurationPopulator
{
	/**
	 * Receives the rows read from one data file and decides how they are stored.
	 */
	void populate(DataObject dobj) throws Exception;
}
