/*
 * Checks two refusals to run. After halt, which is expected to return 5 and leave Patch/ppm.err,
 * initializeForInstall must not go on. While the port written in bin/.lock is held,
 * checkServerStatus must not go on. Both refusals are caught as HeadlessException.
 */
package com.adventnet.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.HeadlessException;
import java.io.File;
import java.net.ServerSocket;
import java.util.Properties;

import org.junit.Test;

public class HaltTest
{
	@Test
	public void haltRefusesTheNextRunAsARunningServerDoes() throws Exception
	{
		System.setProperty("server.home", "halt-home");
		UpdateManagerUtil.deleteDir(new File("halt-home"));
		new File("halt-home/Patch").mkdirs();
		assertEquals(5, UpdateManagerUtil.halt("disk full"));
		assertTrue(new File("halt-home/Patch/ppm.err").exists());
		try
		{
			UpdateManagerUtil.initializeForInstall(new Properties());
			fail("ran after a halt");
		}
		catch (HeadlessException e)
		{
			// the refusal is shown in a dialog before it is thrown
		}
		finally
		{
			// In finally so the console output comes back even when the refusal throws;
			// initializeForInstall can replace System.out with a log writer, as
			// InitializeForInstallTest checks.
			UpdateManagerUtil.revertToConsoleLog();
		}

		// The error marker is removed so the port check, not the earlier halt, is what stops the
		// second run.
		new File("halt-home/Patch/ppm.err").delete();
		// Port 0 lets the system pick a free port, and keeping the socket open holds it while its
		// number sits in bin/.lock.
		try (ServerSocket taken = new ServerSocket(0))
		{
			TestDB.write("halt-home/bin/.lock", String.valueOf(taken.getLocalPort()));
			assertFalse(UpdateManagerUtil.isPortFree(taken.getLocalPort()));
			try
			{
				UpdateManagerUtil.checkServerStatus();
				fail("ran while the server's port is taken");
			}
			catch (HeadlessException e)
			{
			}
		}
		// Only called; its result is not checked.
		UpdateManagerUtil.isDBPortFree();
	}
}
