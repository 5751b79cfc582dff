package com.adventnet.persistence;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The indexes that the database really has on a table. */
public class IdxDefFromDB
{
	public List idxNames = new ArrayList();
	public Map<String, List> idxNameVsColNames = new HashMap<String, List>();

	public String toString()
	{
		// Only the map is printed; idxNames is left out of the text.
		return "IdxDefFromDB" + idxNameVsColNames;
	}
}
