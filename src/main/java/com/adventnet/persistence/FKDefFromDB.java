/*
 * Holds, per foreign-key name, the master table, the local and referenced column lists and the
 * constraint string; each field is public and filled by its caller, and toString joins all five.
 */
package com.adventnet.persistence;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The foreign keys that the database really has on a table. */
public class FKDefFromDB
{
	public List fkNames = new ArrayList();
	public Map<String, String> fkNameVsMasterTbName = new HashMap<String, String>();
	public Map<String, List<String>> fkNameVsLocalCols = new HashMap<String, List<String>>();
	public Map<String, List<String>> fkNameVsRefCols = new HashMap<String, List<String>>();
	public Map<String, String> fkNameVsFKConstraint = new HashMap<String, String>();

	public String toString()
	{
		return "FKDefFromDB" + fkNames + fkNameVsMasterTbName + fkNameVsLocalCols + fkNameVsRefCols + fkNameVsFKConstraint;
	}
}
