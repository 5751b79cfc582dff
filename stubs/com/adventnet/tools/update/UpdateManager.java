package com.adventnet.tools.update;

import com.adventnet.persistence.AddEAR;
import com.adventnet.persistence.DDUpdator;
import com.adventnet.persistence.UpdateManagerUtil;

import java.util.Iterator;
import java.util.Properties;

/**
 * Stand-in for the Update Manager host, only the part that drives this plug-in:
 * UpdateManager install|revert patchversion context PrePostProcessClass...
 * Run it from the server home.
 */
public class UpdateManager
{
	public static void main(String[] args) throws Exception
	{
		boolean install = args[0].equals("install");
		Properties props = new Properties();
		props.setProperty("patchversion", args[1]);
		props.setProperty("context", args[2]);
		if (install)
		{
			UpdateManagerUtil.initializeForInstall(props);
		}
		else
		{
			UpdateManagerUtil.initializeForRevert(props);
		}
		for (Iterator it = UpdateManagerUtil.getConfigurationNames().iterator(); it.hasNext();)
		{
			Object updator = UpdateManagerUtil.getUpdator((String) it.next());
			if (updator instanceof DDUpdator)
			{
				((DDUpdator) updator).update();
			}
		}
		for (int i = 3; i < args.length; i++)
		{
			PrePostProcessInterface process = (PrePostProcessInterface) Class.forName(args[i]).getDeclaredConstructor().newInstance();
			int result = install ? process.install(props) : process.revert(props);
			AddEAR.main(new String[]{args[0] + " " + args[i], String.valueOf(result)});
		}
	}
}
