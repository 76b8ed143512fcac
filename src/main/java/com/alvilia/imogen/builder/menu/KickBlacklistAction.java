/*
 * Menu action that, when selected, runs a KickTask over the collected worker set with a progress
 * dialog parented to the menu's shell.
 */
package com.alvilia.imogen.builder.menu;

import java.util.Set;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Menu;

final class KickBlacklistAction extends SelectionAdapter {
	private final Menu menu;
	private final Set hosts;

	KickBlacklistAction(SlaveMenu slaveMenu, Menu menu, Set hosts) {
		this.menu = menu;
		this.hosts = hosts;
	}

	public final void widgetSelected(SelectionEvent event) {
		new KickTask(this, menu.getShell()).runWithProgress("Kicking and Blacklisting Host(s)", hosts);
	}

}
