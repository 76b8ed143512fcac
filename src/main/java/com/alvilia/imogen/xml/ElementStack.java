/*
 * Stack of the open XmlElements; top() reads the most recently pushed element and throws when
 * empty.
 */
package com.alvilia.imogen.xml;

import com.alvilia.imogen.error.XmlElement;
import java.util.Stack;

public final class ElementStack extends Stack {
  ElementStack() {
  }

  final XmlElement top() {
    return (XmlElement) this.get(this.size() - 1);
  }
}
