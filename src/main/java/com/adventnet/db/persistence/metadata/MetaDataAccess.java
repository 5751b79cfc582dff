/*
 * Public entry for loading a data dictionary from a URL, passing the createTables flag straight to
 * MetaDataUtil.
 */
package com.adventnet.db.persistence.metadata;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.net.URL;

public class MetaDataAccess
{
	public static void loadDataDictionary(URL url, boolean createTables) throws Exception
	{
		MetaDataUtil.loadDataDictionary(url, createTables);
	}
}
