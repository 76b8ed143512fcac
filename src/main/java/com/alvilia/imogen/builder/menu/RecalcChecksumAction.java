/*
 * Menu action that recalculates the checksums of the selected items in a progress-dialog task,
 * which reports the old and new values.
 */
package com.alvilia.imogen.builder.menu;

import com.alvilia.util.XmlLineList;

import java.util.List;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Menu;

final class RecalcChecksumAction extends SelectionAdapter {
	final RefreshChecksumsMenu owner;
	private final Menu menu;
	private final List items;

	RecalcChecksumAction(RefreshChecksumsMenu owner, Menu menu, List items) {
		this.owner = owner;
		this.menu = menu;
		this.items = items;
	}

	public final void widgetSelected(SelectionEvent event) {
		// A fresh log is made on each click, so each report lists only that run's items;
		// RecalcTask fills it and shows it when the run completes.
		XmlLineList log = new XmlLineList();
		new RecalcTask(this, menu.getShell(), log, menu).runWithProgress("Recalculating Checksum(s)", items);
	}

}
