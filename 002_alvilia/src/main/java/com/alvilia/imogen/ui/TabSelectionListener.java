/*
 * Passes a tab folder selection on to the panel's onTabSelected.
 */
package com.alvilia.imogen.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.TabItem;

final class TabSelectionListener extends SelectionAdapter {

    private TabbedPanel owner;

    TabSelectionListener(TabbedPanel owner) {
        this.owner = owner;
    }

    public final void widgetSelected(SelectionEvent e) {
        // Takes the first selected item; an empty selection array would throw here.
        TabItem selectedTab = owner.tabFolder.getSelection()[0];
        owner.onTabSelected(selectedTab);
    }
}
