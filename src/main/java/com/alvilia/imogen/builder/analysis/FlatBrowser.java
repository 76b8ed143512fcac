/*
 * Peer table whose isAvailableTable returns false, the counterpart of ExpandingBrowser; its table
 * is built with the SWT.BORDER style on the given parent and monitored list.
 */
package com.alvilia.imogen.builder.analysis;

import com.alvilia.util.ObservableList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * A bordered peer table for which {@link #isAvailableTable()} is false.
 */
final class FlatBrowser extends PeerTableBase {

    FlatBrowser(final PeerChooser monitor, final Composite parent, final int style, final ObservableList monitoredSet) {
        super(parent, SWT.BORDER, monitoredSet);
    }

    @Override
    protected final boolean isAvailableTable() {
        return false;
    }
}
