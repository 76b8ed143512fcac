/*
 * Disposes TabbedPanel's shared bold and plain fonts when the widget it is registered on is
 * disposed; the constructor argument is unused.
 */
package com.alvilia.imogen.ui;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;

final class FontDisposer implements DisposeListener {

    FontDisposer(TabbedPanel tabbedPanel) {
    }

    public final void widgetDisposed(DisposeEvent e) {
        TabbedPanel.boldFont.dispose();
        TabbedPanel.plainFont.dispose();
    }
}
