package com.alvilia.imogen;

import com.alvilia.imogen.error.LocatedException;
import com.alvilia.imogen.error.XmlElement;
import com.alvilia.imogen.error.XmlProcessor;

/**
 * Constructible classes are constructed from XML elements.
 */
public interface Constructible
{
	/**
	 * Construct the object from the specified XML element.
	 *
	 * @param parser		the parser attempting to construct the object
	 * @param parent		the parent object
	 * @param value		the xml element
	 *
	 * @throws LocatedException if there is an error occurred whilst constructing the object
	 */
	void construct(
		XmlProcessor	parser,
		Object			parent,
		XmlElement		value
	) throws LocatedException;
}
