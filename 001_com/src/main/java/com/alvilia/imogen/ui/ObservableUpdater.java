/*
 * Runnable that, unless the widget returned by view.b() is disposed, calls view.u() when it holds
 * no Observable and view.q(observable) otherwise.
 */
package com.alvilia.imogen.ui;

import java.util.Observable;

final class ObservableUpdater implements Runnable {
	private ObservableTable view;
	private final Observable observable;

	ObservableUpdater(ObservableTable table, Observable observable) {
		this.view = table;
		this.observable = observable;
	}

	public final void run() {
		if (!this.view.b().isDisposed()) {
			if (this.observable == null)
				this.view.u();
			else
				this.view.q(this.observable);
		}
	}
}
