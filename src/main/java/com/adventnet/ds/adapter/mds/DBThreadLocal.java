package com.adventnet.ds.adapter.mds;

/** Keeps the data source name for the thread. */
public class DBThreadLocal
{
	/**
	 * Each thread sees only the name it set itself; a thread that never set one reads null.
	 */
	private static ThreadLocal<String> dataSource = new ThreadLocal<String>();

	public static void set(String dataSourceName)
	{
		dataSource.set(dataSourceName);
	}
}
