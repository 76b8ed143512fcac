package com.alvilia.collect;

import com.alvilia.util.XmlLineList;

/**
 * Passes a new XmlLineList to ObservableList2.
 */
public final class DefaultObservableList extends ObservableList2 {
    public DefaultObservableList() {
        super(new XmlLineList());
    }
}
