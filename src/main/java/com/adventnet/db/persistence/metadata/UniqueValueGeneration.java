/*
 * Names the generator for a column's values. Equality and hash use only the name, so two instances
 * naming the same generator are equal and hash alike; the name must be non-null for equals and
 * hashCode to work.
 */
package com.adventnet.db.persistence.metadata;

public class UniqueValueGeneration
{
	private String generatorName;

	public UniqueValueGeneration(String generatorName)
	{
		this.generatorName = generatorName;
	}

	public String getGeneratorName()
	{
		return generatorName;
	}

	public boolean equals(Object o)
	{
		return o instanceof UniqueValueGeneration && generatorName.equals(((UniqueValueGeneration) o).generatorName);
	}

	public int hashCode()
	{
		return generatorName.hashCode();
	}
}
