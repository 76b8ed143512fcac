package com.alvilia.collect;

/**
 * Passes a new StringList to ObservableList2.
 */
public final class DefaultObservableList extends ObservableList2 {
    public DefaultObservableList() {
        super(new StringList());
    }
}
