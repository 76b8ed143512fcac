package com.alvilia.imogen.ui;

import java.util.Observable;

final class ObservableUpdater implements Runnable {
	private ObservableTable view;
	private final Observable observable;

	ObservableUpdater(ObservableTable table, Observable observable) {
		this.view = table;
		this.observable = observable;
	}

	/**
	 * A null observable takes the refresh() path and any other goes to refresh(Object). It is skipped once getControl() is
	 * disposed.
	 */
	public final void run() {
		if (!this.view.getControl().isDisposed()) {
			if (this.observable == null)
				this.view.refresh();
			else
				this.view.refresh(this.observable);
		}
	}
}
