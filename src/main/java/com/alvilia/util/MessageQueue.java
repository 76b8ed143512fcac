/*
 * An ObservableList built over a fresh XmlLineList instance.
 */
package com.alvilia.util;

public final class MessageQueue extends ObservableList {
    public MessageQueue() {
        super(new XmlLineList());
    }
}
