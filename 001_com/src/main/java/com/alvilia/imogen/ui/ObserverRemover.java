package com.alvilia.imogen.ui;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;

final class ObserverRemover implements DisposeListener {

	private ObservableTable view;

	ObserverRemover(ObservableTable table) {
		this.view = table;
	}

	private ObservableTableView owner;

	ObserverRemover(ObservableTableView owner) {
		this.owner = owner;
	}

	/**
	 * Detaches the table from its collection so later notifications no longer reach a disposed
	 * table.
	 */
	public final void widgetDisposed(DisposeEvent disposeevent) {
		if (this.owner != null) {
			// Otherwise the model keeps the disposed view as an observer.
			this.owner.model.deleteObserver(this.owner);
			return;
		}
		this.view.collection.deleteObserver(this.view);
	}
}
