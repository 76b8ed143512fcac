/*
 * Opens an analysis window for the menu's selection when the item fires, using the owning browse
 * menu's builder and the menu's shell as the window's parent.
 */
package com.alvilia.imogen.builder.menu;

import com.alvilia.imogen.Browsable;
import com.alvilia.imogen.NodeCollection;
import com.alvilia.imogen.builder.analysis.AnalysisWindow;

import java.util.List;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;

final class BrowseListener implements Listener {
	private BrowseMenu owner;
	private final List items;
	private final Menu menu;

	BrowseListener(BrowseMenu browseMenu, List items, Menu menu) {
		owner = browseMenu;
		this.items = items;
		this.menu = menu;
	}

	public final void handleEvent(Event event) {
		// Several items are wrapped in one collection named "Selection" so that a single window
		// covers them all; otherwise the first item is cast to Browsable, so the list must hold at
		// least one Browsable item.
		if (items.size() > 1) {
			NodeCollection collection = new NodeCollection("Selection", items);
			new AnalysisWindow(menu.getShell(), owner.builder, collection);
		} else {
			Browsable browsable = (Browsable)items.get(0);
			new AnalysisWindow(menu.getShell(), owner.builder, browsable);
		}
	}

}
