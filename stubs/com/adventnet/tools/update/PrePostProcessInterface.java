package com.adventnet.tools.update;

import java.util.Properties;

/** Stand-in for the Update Manager's plug-in interface: the host calls install/revert while it applies or reverts a patch. */
public interface PrePostProcessInterface
{
	int install(Properties props);

	int revert(Properties props);

	String getErrorMsg();

	boolean isFilesToBeBackedUp();

	Object[] getFilesToModify();
}
