/*
 * Serves a classpath copy of the dictionary DTD to any parser lookup whose system id, or public id
 * when enabled, ends in its file name. Returning null for everything else leaves the parser's
 * default lookup in place.
 */
package com.adventnet.db.persistence.metadata;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/** Resolves the data-dictionary DTD to the one bundled with persistence. */
public class MetaDataEntityResolver implements EntityResolver
{
	private static final String DTD = "data-dictionary.dtd";
	private boolean handlePublicID = false;

	public void handlePublicID(boolean handlePublicID)
	{
		this.handlePublicID = handlePublicID;
	}

	public InputSource resolveEntity(String publicId, String systemId)
	{
		if ((systemId != null && systemId.endsWith(DTD)) || (handlePublicID && publicId != null && publicId.endsWith(DTD)))
		{
			// Without a leading slash, the resource path is resolved relative to this class's
			// package.
			return new InputSource(MetaDataEntityResolver.class.getResourceAsStream("conf/" + DTD));
		}
		return null;
	}
}
