/*
 * Creates SyncA and SyncB from an old data dictionary, then adds, in the database alone, index
 * SyncA_IDX1 and a second foreign key SyncB_FK2. A new dictionary declares SyncA_IDX1 plus a new
 * SyncA_IDX2. A DDUpdator with sync-metadata on, run over the new file, is expected to bring both
 * the schema and the ConstraintDefinition rows in line with that dictionary.
 */
package com.adventnet.persistence;

import static org.junit.Assert.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.MetaDataAccess;

import org.junit.Test;

public class SyncMetaDataTest
{
	@Test
	public void syncBringsIndexesAndForeignKeysInLine() throws Exception
	{
		TestDB.fresh();
		System.setProperty("UpdateOperation", "1");
		// syncA is left open so each dictionary can add its own index elements before closing the
		// table.
		String syncA = "<table name=\"SyncA\"><column name=\"ID\" data-type=\"BIGINT\"/><column name=\"NAME\"/><primary-key columns=\"ID\"/>";
		String syncB = "<table name=\"SyncB\"><column name=\"ID\" data-type=\"BIGINT\"/><column name=\"AID\" data-type=\"BIGINT\"/><primary-key columns=\"ID\"/>"
				+ "<foreign-key name=\"SyncB_FK1\" reference-table=\"SyncA\" local-columns=\"AID\" reference-columns=\"ID\"/></table>";
		MetaDataAccess.loadDataDictionary(TestDB.writeDD("dd/sync-old.xml", "Sync", syncA + "</table>" + syncB).toURI().toURL(), true);
		// Made with plain SQL rather than through a dictionary, so only the new dictionary
		// declares SyncA_IDX1 and none declares SyncB_FK2.
		RelationalAPI.getInstance().execute("CREATE INDEX SyncA_IDX1 ON SyncA (NAME)");
		RelationalAPI.getInstance().execute("ALTER TABLE SyncB ADD CONSTRAINT SyncB_FK2 FOREIGN KEY (AID) REFERENCES SyncA (ID)");
		TestDB.writeDD("dd/sync-new.xml", "Sync", syncA + "<index name=\"SyncA_IDX1\" columns=\"NAME\"/><index name=\"SyncA_IDX2\" columns=\"ID,NAME\"/></table>" + syncB);

		DDUpdator updator = new DDUpdator();
		updator.setSyncMetaData(true);
		updator.addDDURL("dd/sync-new.xml");
		updator.update();

		// Going by these expected values, entry 1 of the split output lists the indexes and entry
		// 2 the foreign keys.
		assertEquals("[SyncA PRIMARY ID, SyncA SyncA_IDX1 NAME, SyncA SyncA_IDX2 ID,NAME]", ApplyDDChangesTest.schema("SyncA").split("\n")[1]);
		// SyncB_FK2, which the new dictionary does not declare, is expected gone, leaving only
		// SyncB_FK1.
		assertEquals("[SyncB_FK1 SyncA RESTRICT]", ApplyDDChangesTest.schema("SyncB").split("\n")[2]);
		// The meta rows must list SyncA_IDX1 too, though it existed in the database before the
		// sync.
		assertEquals("[SyncA_IDX1 NAME, SyncA_IDX2 ID,NAME]", TestDB.query("SELECT CONCAT(CONSTRAINT_NAME, ' ', COLUMNS) FROM ConstraintDefinition WHERE CONSTRAINT_TYPE = 'IDX' ORDER BY 1").toString());
		assertEquals("SyncA PK SyncA_PK[ID]; SyncA.ID BIGINT(0) true false null null null null; SyncA.NAME CHAR(50) true false null null null null; IDX SyncA_IDX1[NAME]; IDX SyncA_IDX2[ID, NAME]\n",
				DataAccessTest.describe("SyncA"));

		// Only run; its result is not checked.
		DataModelUpdateUtil.main(new String[0]);
	}
}
