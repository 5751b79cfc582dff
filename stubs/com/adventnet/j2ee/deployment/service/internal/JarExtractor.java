package com.adventnet.j2ee.deployment.service.internal;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Stand-in for the host's archive extractor: unzips an archive into a directory. */
public class JarExtractor
{
	public static void extract(File zip, File dir) throws Exception
	{
		try (ZipFile zipFile = new ZipFile(zip))
		{
			for (Enumeration<? extends ZipEntry> entries = zipFile.entries(); entries.hasMoreElements();)
			{
				ZipEntry entry = entries.nextElement();
				File target = new File(dir, entry.getName());
				if (entry.isDirectory())
				{
					target.mkdirs();
					continue;
				}
				target.getParentFile().mkdirs();
				try (InputStream in = zipFile.getInputStream(entry))
				{
					Files.copy(in, target.toPath());
				}
			}
		}
	}
}
