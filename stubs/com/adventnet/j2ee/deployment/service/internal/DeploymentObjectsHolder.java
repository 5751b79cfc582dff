package com.adventnet.j2ee.deployment.service.internal;

import java.util.HashMap;

/** Stand-in for the host's holder of deployment objects. */
public class DeploymentObjectsHolder
{
	private static HashMap dependencyWeights;

	public static void setDependencyWeights(HashMap weights)
	{
		dependencyWeights = weights;
	}
}
