/*
 * Menu action that rescans the first selected reference holder, opening a ScanTask window titled
 * with the holder's owner and scanner.
 */
package com.alvilia.imogen.builder.menu;

import com.alvilia.imogen.ReferenceHolder;
import com.alvilia.imogen.utils.SafeThread;

import java.util.List;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Menu;

final class ScanAction extends SelectionAdapter {
	final ReScanReferencesMenu owner;
	private final List items;
	private final Menu menu;

	ScanAction(ReScanReferencesMenu owner, List items, Menu menu) {
		this.owner = owner;
		this.items = items;
		this.menu = menu;
	}

	public final void widgetSelected(SelectionEvent event) {
		ReferenceHolder reference = (ReferenceHolder) items.get(0);
		// The task is started on a new SafeThread rather than run inside the selection handler;
		// ReScanReferencesMenu enables this item only for a single holder.
		new SafeThread(new ScanTask(this, menu.getDisplay(), new StringBuilder("Scanning ").append(reference.getOwner()).append(" using ").append(reference.getScanner()).toString(), reference)).start();
	}

}
