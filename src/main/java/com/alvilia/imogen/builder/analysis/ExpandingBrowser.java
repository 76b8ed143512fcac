/*
 * Peer table that reports itself as the available table by returning true from isAvailableTable;
 * construction passes the composite, style and monitored list straight to PeerTableBase.
 */
package com.alvilia.imogen.builder.analysis;

import com.alvilia.util.ObservableList;

import org.eclipse.swt.widgets.Composite;

/**
 * A peer table for which {@link #isAvailableTable()} is true.
 */
final class ExpandingBrowser extends PeerTableBase {

    ExpandingBrowser(final PeerChooser chooser, final Composite composite, final int style, final ObservableList monitoredSet) {
        super(composite, style, monitoredSet);
    }

    @Override
    protected final boolean isAvailableTable() {
        return true;
    }
}
