package com.adventnet.j2ee.deployment.service.internal;

/** Stand-in for the host's start-up parameters. */
public class StartupParams
{
	public static String extractDir;
}
