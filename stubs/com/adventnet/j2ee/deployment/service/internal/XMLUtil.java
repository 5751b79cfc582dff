package com.adventnet.j2ee.deployment.service.internal;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/** Stand-in for the host's XML helper. */
public class XMLUtil
{
	public static Element validateXML(InputStream in) throws Exception
	{
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
	}
}
