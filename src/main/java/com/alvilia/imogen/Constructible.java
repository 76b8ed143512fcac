package com.alvilia.imogen;

import com.alvilia.imogen.xml.DocumentParser;
import com.alvilia.imogen.error.LocatedException;
import com.alvilia.imogen.error.XmlElement;

/**
 * Implemented by types that are filled in from an XML element; construct sets fields on the
 * existing object rather than returning a new one.
 */
public interface Constructible
	{
	/**
	 * Constructs the object from an XML element.
	 *
	 * @param parser Document parser
	 * @param owner Owning element of this object
	 * @param root Element at which construction is to take place
	 * @throws LocatedException If construction fails
	 */
	void construct(DocumentParser parser, Object owner, XmlElement root)  throws LocatedException;
	}
