/*
 * Opens a filtered view for the first selected item, which must be a NodeCollection, using the
 * owning contributor's builder and the given display.
 */
package com.alvilia.imogen.builder.menu;

import com.alvilia.imogen.NodeCollection;
import com.alvilia.imogen.builder.analysis.FilteredView;

import java.util.List;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

final class ShowFirstListener implements Listener {
	private FilterMenuContributor owner;
	private final Display display;
	private final List items;

	ShowFirstListener(FilterMenuContributor owner, Display display, List items) {
		this.owner = owner;
		this.display = display;
		this.items = items;
	}
	public final void handleEvent(Event event) {
		// Only the first item is used, and any further selected items are ignored.
		new FilteredView(display, owner.builder, (NodeCollection)items.get(0));
	}

}
