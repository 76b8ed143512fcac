/*
 * On disposal, removes the ObservableTable from its collection's observers, so notifications stop
 * reaching the disposed table.
 */
package com.alvilia.imogen.ui;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;

final class ObserverRemover implements DisposeListener {

	private ObservableTable view;

	ObserverRemover(ObservableTable table) {
		this.view = table;
	}

	public final void widgetDisposed(DisposeEvent event) {
		this.view.collection.deleteObserver(this.view);
	}
}
