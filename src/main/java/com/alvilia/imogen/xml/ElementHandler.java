/*
 * Base type for element callbacks; handle returns true when the element is consumed and not
 * attached.
 */
package com.alvilia.imogen.xml;

import com.alvilia.imogen.error.LocatedException;
import com.alvilia.imogen.error.XmlElement;

public abstract class ElementHandler {
  abstract boolean handle(
    DocumentParser parser,
    XmlElement element)
    throws LocatedException;
}
