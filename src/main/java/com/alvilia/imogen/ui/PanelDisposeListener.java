/*
 * When the panel's widget is disposed, releases the panel's ResourceManager and then calls
 * Images.disposeAll.
 */
package com.alvilia.imogen.ui;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;

final class PanelDisposeListener implements DisposeListener {

    private TabbedPanel owner;

    PanelDisposeListener(TabbedPanel owner) {
        this.owner = owner;
    }

    public final void widgetDisposed(DisposeEvent event) {
        owner.resourceManager.dispose();
        Images.disposeAll();
    }
}
