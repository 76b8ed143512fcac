package com.alvilia.imogen.xml;

/**
 * A handler returns true when it consumed the element, so the element is not attached to its
 * parent.
 */
public abstract class ElementHandler {
  abstract boolean handle(
    DocumentParser parser,
    XmlElement element)
    throws ElementException;
}
