/*
 * Removes the owning view from its model's observers when the table is disposed, so later model
 * changes stop reaching a dead view.
 */
package com.alvilia.imogen.ui;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;

final class ObserverRemover implements DisposeListener {

    private ObservableTableView owner;

    ObserverRemover(ObservableTableView owner) {
        this.owner = owner;
    }

    public final void widgetDisposed(DisposeEvent e) {
        owner.model.deleteObserver(owner);
    }
}
