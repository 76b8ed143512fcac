/*
 * Menu handler that passes a path, fixed at construction, to Platform.openUrl each time the item
 * is selected.
 */
package com.alvilia.imogen.slave.actions2;

import com.alvilia.imogen.utils.Platform;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

public final class OpenPathAction extends SelectionAdapter {
    private String path;

    public OpenPathAction(String path) {
        this.path = path;
    }

    public final void widgetSelected(SelectionEvent event) {
        Platform.openUrl(this.path);
    }
}
