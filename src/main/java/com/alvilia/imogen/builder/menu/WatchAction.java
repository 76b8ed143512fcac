/*
 * Menu action that opens one WatchTask window for each selected build; each window sets itself up
 * in its constructor, so no reference to it is kept here.
 */
package com.alvilia.imogen.builder.menu;

import com.alvilia.imogen.builder.remote.BuildInfo;

import java.util.List;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Menu;

final class WatchAction extends SelectionAdapter {
	private SlaveMenu owner;
	private final List items;
	private final Menu menu;

	WatchAction(SlaveMenu slaveMenu, List items, Menu menu) {
		owner = slaveMenu;
		this.items = items;
		this.menu = menu;
	}

	public final void widgetSelected(SelectionEvent event) {
		for (BuildInfo build : (List<BuildInfo>) items)
			new WatchTask(owner, menu.getDisplay(), build);
	
	}

}
