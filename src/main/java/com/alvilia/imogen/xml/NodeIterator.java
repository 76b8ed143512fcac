package com.alvilia.imogen.xml;

import com.alvilia.imogen.error.XmlElement;

import java.util.Iterator;

/**
 * Iterates over the child elements of one element, in document order.
 */
final class NodeIterator implements Iterator {
  private final Iterator children;

  NodeIterator(XmlElement element) {
    this.children = element.getChildren().iterator();
  }

  public final boolean hasNext() {
    return this.children.hasNext();
  }

  public final Object next() {
    return (XmlElement) this.children.next();
  }

  public final void remove() {
    this.children.remove();
  }
}
