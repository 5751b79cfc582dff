package com.adventnet.j2ee.deployment.service;

import java.net.URL;

/** Stand-in for the host's deployment notice of one module. */
public class DeploymentNotificationInfo
{
	private String moduleName;
	private URL moduleURL;

	public DeploymentNotificationInfo(String applicationName, String moduleName, URL moduleURL, boolean isRedeploy)
	{
		this.moduleName = moduleName;
		this.moduleURL = moduleURL;
	}

	public String getModuleName()
	{
		return moduleName;
	}

	public URL getModuleURL()
	{
		return moduleURL;
	}
}
