/*
 * Runs the patch installer end to end against a fresh test database. copyExample stages the
 * example patch in the working directory and returns the properties that install and revert
 * receive. Each test then checks the Module, ModuleInstance, TableDetails, Personality, ConfFile
 * and Application tables after the call. The exit codes these tests expect are 1 for success or
 * for nothing to do, and 5 for failure. main is checked on its own for the layout of its console
 * line.
 */
package com.adventnet.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.stream.Stream;

import org.junit.Test;

public class AddEARTest
{
	/** Copies the README's example patch into the test's server home. */
	static Properties copyExample() throws Exception
	{
		// The example lies two directories above the working directory. Each file keeps its path
		// relative to it, so example/conf/x.xml lands at ./conf/x.xml.
		Path example = new File("../../example").toPath();
		try (Stream<Path> paths = Files.walk(example))
		{
			// Casting the method reference to Iterable lets a for-each loop walk the stream, while
			// the try block still closes it.
			for (Path path : (Iterable<Path>) paths::iterator)
			{
				Path target = new File(".").toPath().resolve(example.relativize(path).toString());
				// Directories are skipped because createDirectories makes each parent as files are
				// copied. Any path containing "logs" is left out.
				if (Files.isRegularFile(path) && !path.toString().contains("logs"))
				{
					Files.createDirectories(target.getParent());
					// REPLACE_EXISTING lets a test stage over files an earlier test left behind.
					Files.copy(path, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		Properties props = new Properties();
		// Only these two properties are set. Tests change patchversion to pick another patch, as
		// with 3 and the files written under Patch/3/demo.
		props.setProperty("patchversion", "1");
		props.setProperty("context", "demo");
		return props;
	}

	@Test
	public void mainPrintsAlignedStatusLine()
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// AddEAR.out is static, so it is swapped for a buffer and restored in finally even if main
		// throws. Without this, later output would keep going to the buffer.
		PrintStream console = AddEAR.out;
		AddEAR.out = new PrintStream(bytes, true);
		try
		{
			AddEAR.main(new String[]{"Installing the patch", "done"});
		}
		finally
		{
			AddEAR.out = console;
		}
		// %-50s pads the first argument to 50 characters. "Installing the patch" has 20, so 30
		// spaces follow, then "done" and the platform line separator.
		assertEquals(String.format("%-50s%s%n", "Installing the patch", "done"), bytes.toString());
	}

	@Test
	public void installAddsTheModuleAndRevertRemovesIt() throws Exception
	{
		TestDB.fresh();
		Properties props = copyExample();

		assertEquals(1, new AddEAR().install(props));
		assertEquals("[Demo, Persistence]", TestDB.query("SELECT MODULENAME FROM Module ORDER BY 1").toString());
		assertEquals("[BE1 applications/extracted/AdventNetServerContainer.eear/AdventNetDemo.ear/]",
				TestDB.query("SELECT CONCAT(TCID, ' ', EXTRACTEDDIR) FROM ModuleInstance").toString());
		assertEquals("[the first item]", TestDB.query("SELECT DETAIL FROM DemoDetail JOIN DemoItem USING (ITEMID) WHERE NAME = 'first'").toString());
		assertEquals("[DemoItem, DemoDetail, DemoItemPers_PIDX]", TestDB.query("SELECT TABLE_NAME FROM TableDetails WHERE MODULENAME = 'Demo' ORDER BY TABLE_ORDER").toString());
		assertEquals("[DemoItemPers]", TestDB.query("SELECT PERSONALITYNAME FROM Personality WHERE MODULENAME = 'Demo'").toString());
		// get(0) takes the first URL owned by Demo. It must point under the extracted directory,
		// not under eeartemp.
		String url = TestDB.query("SELECT URL FROM ConfFile JOIN ModuleOwnedCR USING (CRID) WHERE OWNERMODULENAME = 'Demo'").get(0);
		assertTrue(url, url.endsWith("/applications/extracted/AdventNetServerContainer.eear/AdventNetDemo.ear/conf/demo-data.xml"));
		assertEquals("[PPM_COMPLETED]", TestDB.query("SELECT STATUS FROM Application").toString());

		// Reverting with the same properties undoes the install: the Demo tables leave the
		// database, and the rows for tables, personalities and configuration records are cleared.
		// The status stays PPM_COMPLETED.
		assertEquals(1, new AddEAR().revert(props));
		assertEquals("[Persistence]", TestDB.query("SELECT MODULENAME FROM Module").toString());
		assertEquals("[]", TestDB.query("SELECT TABLE_NAME FROM information_schema.TABLES WHERE TABLE_SCHEMA = 'backend_test' AND TABLE_NAME LIKE 'Demo%'").toString());
		assertEquals("[0, 0, 0]", TestDB.query("SELECT COUNT(*) FROM TableDetails WHERE MODULENAME = 'Demo' UNION ALL SELECT COUNT(*) FROM Personality UNION ALL SELECT COUNT(*) FROM ConfigurationRecord").toString());
		assertEquals("[PPM_COMPLETED]", TestDB.query("SELECT STATUS FROM Application").toString());
	}

	@Test
	public void installAndRevertTakeEveryEEARofThePatch() throws Exception
	{
		TestDB.fresh();
		Properties props = copyExample();
		props.setProperty("patchversion", "3");
		// Patch 3 lists two EEARs, each naming only Persistence. The staged copy of
		// AdventNetOther.eear under eeartemp adds the Other module, and the assertions expect
		// Other to be installed and reverted along with Demo.
		String persistence = "<application name=\"ServerContainer\" dependency-weight=\"1\"><module name=\"Persistence\" ear=\"AdventNetPersistence.ear\"/>";
		TestDB.write("Patch/3/demo/applications/AdventNetServerContainer.eear/META-INF/applicationinfo.xml", persistence + "</application>");
		TestDB.write("Patch/3/demo/applications/AdventNetOther.eear/META-INF/applicationinfo.xml", persistence + "</application>");
		TestDB.write("eeartemp/applications/AdventNetOther.eear/META-INF/applicationinfo.xml", persistence + "<module name=\"Other\" ear=\"AdventNetOther.ear\"/></application>");

		assertEquals(1, new AddEAR().install(props));
		assertEquals("[Demo, Other, Persistence]", TestDB.query("SELECT MODULENAME FROM Module ORDER BY 1").toString());
		assertEquals(1, new AddEAR().revert(props));
		assertEquals("[Persistence]", TestDB.query("SELECT MODULENAME FROM Module").toString());
	}

	@Test
	public void revertReportsAFailureAndAPatchWithoutApplicationsIsNothingToDo() throws Exception
	{
		TestDB.fresh();
		Properties props = copyExample();
		// With the staged applicationinfo.xml removed, revert is expected to fail and report 5.
		new File("eeartemp/applications/AdventNetServerContainer.eear/META-INF/applicationinfo.xml").delete();
		assertEquals(5, new AddEAR().revert(props));

		// As the test name says, patch 2 has no applications, so both calls are expected to return
		// 1.
		props.setProperty("patchversion", "2");
		assertEquals(1, new AddEAR().install(props));
		assertEquals(1, new AddEAR().revert(props));
	}
}
