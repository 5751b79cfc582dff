/*
 * Builds two small EEAR archives under a scratch server home, each holding only
 * META-INF/applicationinfo.xml with its own file name as content. It checks that extractAllEEARs
 * unpacks into eeartemp/applications only the archive whose directory is not there yet, while
 * getAllEEARnames still reports both.
 */
package com.adventnet.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class ExtractEEARsTest
{
	@Test
	public void eachEEARIsExtractedOnce() throws Exception
	{
		System.setProperty("server.home", "extract-home");
		System.setProperty("UpdateOperation", "1");
		// Deleting the scratch home first keeps a directory left by an earlier run from making
		// A.eear look already extracted.
		UpdateManagerUtil.deleteDir(new File("extract-home"));
		new File("extract-home/applications").mkdirs();
		for (String eear : new String[]{"A.eear", "B.eear"})
		{
			try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream("extract-home/applications/" + eear)))
			{
				zip.putNextEntry(new ZipEntry("META-INF/applicationinfo.xml"));
				zip.write(eear.getBytes());
			}
		}
		// An existing directory for B.eear marks it as already extracted, so its archive is
		// expected not to be unpacked again.
		new File("extract-home/eeartemp/applications/B.eear").mkdirs();

		UpdateManagerUtil.extractAllEEARs();
		assertEquals("A.eear", Files.readString(new File("extract-home/eeartemp/applications/A.eear/META-INF/applicationinfo.xml").toPath()));
		assertFalse(new File("extract-home/eeartemp/applications/B.eear/META-INF").exists());
		List names = UpdateManagerUtil.getAllEEARnames();
		// Sorted so the check does not depend on the order the names come back in.
		Collections.sort(names);
		assertEquals("[A.eear, B.eear]", names.toString());
	}
}
