/*
 * SAX error handler for parsing data dictionaries. Rethrowing from error matters because SAX
 * treats validation errors as recoverable, and a parser left to its defaults continues past them.
 */
package com.adventnet.db.persistence.metadata;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

/** Logs warnings; refuses a data dictionary on any error. */
public class MetaDataErrorHandler implements ErrorHandler
{
	private static Logger logger = Logger.getLogger(MetaDataErrorHandler.class.getName());

	public void warning(SAXParseException e)
	{
		logger.log(Level.WARNING, "Warning while parsing the data dictionary :: [{0}]", e.getMessage());
	}

	public void error(SAXParseException e) throws SAXParseException
	{
		throw e;
	}

	public void fatalError(SAXParseException e) throws SAXParseException
	{
		throw e;
	}
}
