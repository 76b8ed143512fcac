/*
 * Untyped stack of open elements; top() returns the newest without popping.
 */
package com.alvilia.imogen.error;

import java.util.Stack;

public final class ElementStack extends Stack {

    ElementStack() {
    }

    final XmlElement top() {
        return (XmlElement) get(size() - 1);
    }

}
