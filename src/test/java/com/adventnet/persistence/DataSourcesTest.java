/*
 * Checks, against a rebuilt test database, how DataModelUpdateUtil lists data sources and keeps a
 * table list per data source, where "*" stands for every listed source. It then runs
 * executeQueryInAllDS with a criteria on DSNAME = 'ds2' and expects that row gone from DataSource.
 */
package com.adventnet.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;

import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;

public class DataSourcesTest
{
	@Test
	public void queriesAreRoutedToTheDataSources() throws Exception
	{
		TestDB.fresh();
		RelationalAPI.getInstance().execute("INSERT INTO DataSource VALUES ('default'), ('ds1'), ('ds2')");
		// The 'default' row is inserted but expected absent from the list.
		assertEquals("[ds1, ds2]", DataModelUpdateUtil.getAllDataSources().toString());

		DataModelUpdateUtil.setTables("ds1", Arrays.asList("T1"));
		assertEquals("[T1]", DataModelUpdateUtil.getTables("ds1").toString());
		// Setting "*" is expected to replace the list of both sources, including the earlier [T1]
		// of ds1.
		DataModelUpdateUtil.setTables("*", Arrays.asList("T2"));
		assertEquals("[T2] [T2]", DataModelUpdateUtil.getTables("ds1") + " " + DataModelUpdateUtil.getTables("ds2"));
		// ds3 has no DataSource row, so no list is expected for it.
		assertNull(DataModelUpdateUtil.getTables("ds3"));

		DataModelUpdateUtil.executeQueryInAllDS(DataModelUpdateUtil.getAllDataSources(), new HashMap(), new Criteria(new Column("DataSource", "DSNAME"), "ds2", Criteria.EQUAL), null);
		assertEquals("[default, ds1]", TestDB.query("SELECT DSNAME FROM DataSource ORDER BY 1").toString());
	}
}
