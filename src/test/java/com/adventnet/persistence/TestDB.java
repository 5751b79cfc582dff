package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.updatemgr.util.ConfUtils;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/** Test helpers: a fresh test database, files in the test's server home, and a query for checks. */
public class TestDB
{
	/** Drops the test database, then lets ConfUtils create the meta tables and shipped rows, as on a fresh install. */
	public static void fresh() throws Exception
	{
		// createDatabaseIfNotExist lets the first connection after the drop create the database
		// again, empty.
		System.setProperty("db.url", "jdbc:mariadb://localhost:3306/backend_test?createDatabaseIfNotExist=true");
		// Other tests point server.home at their own folders; this puts it back at the working
		// directory.
		System.setProperty("server.home", ".");
		RelationalAPI.getInstance().execute("DROP DATABASE IF EXISTS backend_test");
		ConfUtils.startDB(".");
	}

	public static File write(String path, String content) throws Exception
	{
		File file = new File(path);
		// The path needs a directory part, since getParentFile is null for a bare file name.
		file.getParentFile().mkdirs();
		// An existing file is overwritten.
		Files.writeString(file.toPath(), content);
		return file;
	}

	/** A data dictionary file with the given tables. */
	public static File writeDD(String path, String name, String tables) throws Exception
	{
		return write(path, "<?xml version=\"1.0\"?>\n<!DOCTYPE data-dictionary SYSTEM \"data-dictionary.dtd\">\n<data-dictionary name=\"" + name + "\">" + tables + "</data-dictionary>");
	}

	/** The first column of the query's rows, as strings. */
	public static List<String> query(String sql) throws Exception
	{
		List<String> values = new ArrayList<String>();
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement(); ResultSet rs = st.executeQuery(sql))
		{
			while (rs.next())
			{
				// An SQL NULL is added as null.
				values.add(rs.getString(1));
			}
		}
		return values;
	}
}
