package com.adventnet.persistence;

/** The type of the listeners of do-xml and pers-xml configurations. */
public interface PrePostDOXMLChange
{
}
