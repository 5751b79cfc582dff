package com.adventnet.persistence;

/** The type of the updators of do-xml and pers-xml configurations. */
public class XmlUpdator
{
}
