/*
 * Adds one push item to a context menu each time populate is called, and hands its clicks to a
 * BrowseListener that receives this populator, the selected items and the menu.
 */
package com.alvilia.imogen.builder.menu;

import com.alvilia.imogen.builder.BuildRunner;
import com.alvilia.imogen.ui.Images;
import com.alvilia.imogen.ui.menu.MenuPopulator;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * Adds an always-enabled "Browse..." item that opens the selection in an analysis window.
 */
public final class BrowseMenu implements MenuPopulator {
	BuildRunner builder;

	public BrowseMenu(BuildRunner builder) {
		this.builder = builder;
	}

	public final void populate(Menu menu, List items) {
		MenuItem browseItem = new MenuItem(menu, SWT.PUSH);
		browseItem.setImage(Images.loadImage("magnifier.png"));
		browseItem.setText("Browse...");
		// Nothing here enables or disables the item, so it keeps SWT's default enabled state.
		browseItem.addListener(SWT.Selection, new BrowseListener(this, items, menu));
	}

}
