/*
 * Menu action that, when selected, hands the selected items to a JobRunAction, which is run with a
 * progress dialog titled "Kicking Worker(s)" on the menu's shell.
 */
package com.alvilia.imogen.builder.menu;

import java.util.List;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Menu;

final class KickWorkersAction extends SelectionAdapter {
	private final Menu menu;
	private final List items;

	KickWorkersAction(SlaveMenu slaveMenu, Menu menu, List items) {
		this.menu = menu;
		this.items = items;
	}

	public final void widgetSelected(SelectionEvent event) {
		new JobRunAction(this, menu.getShell()).runWithProgress("Kicking Worker(s)", items);
	}

}
