/*
 * Adds a "Re-scan References" item that starts a background scan of one reference holder;
 * ScanAction reaches the builder through this menu.
 */
package com.alvilia.imogen.builder.menu;

import com.alvilia.imogen.ReferenceHolder;
import com.alvilia.imogen.builder.BuildRunner;
import com.alvilia.imogen.ui.Images;
import com.alvilia.imogen.ui.menu.MenuPopulator;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public final class ReScanReferencesMenu implements MenuPopulator {
	BuildRunner builder;

	public ReScanReferencesMenu(BuildRunner builder) {
		this.builder = builder;
	}

	public final void populate(Menu menu, List items) {
		MenuItem item = new MenuItem(menu, SWT.PUSH);
		item.setText("Re-scan References");
		item.setImage(Images.loadImage("chart_organisation.png"));
		// Enabled only when exactly one holder with a scanner is selected. The size check runs
		// first, so an empty selection never reaches get(0).
		item.setEnabled(items.size() == 1 && ((ReferenceHolder)items.get(0)).getScanner() != null);
		item.addSelectionListener(new ScanAction(this, items, menu));
	}

}
