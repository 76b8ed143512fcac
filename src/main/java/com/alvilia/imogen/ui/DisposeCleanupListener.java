/*
 * On disposal of its widget, asks the page's WindowStateStore to capture bounds; AbstractPageView
 * attaches it to the shell.
 */
package com.alvilia.imogen.ui;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;

final class DisposeCleanupListener implements DisposeListener {
	
	private AbstractPageView page;

	DisposeCleanupListener(AbstractPageView page) {
		this.page = page;
	}

	public final void widgetDisposed(DisposeEvent e) {
		page.getPageState().captureBounds();
	}
}
