/*
 * Adds an "Open File" push item to a context menu, enabled only on Windows, whose listener opens
 * the selected entries' files.
 */
package com.alvilia.imogen.builder.menu;

import com.alvilia.imogen.Workspace;
import com.alvilia.imogen.ui.menu.MenuPopulator;
import com.alvilia.imogen.utils.Platform;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public final class OpenFileMenu implements MenuPopulator {
	/**
	 * OpenFileListener reads this to resolve relative file names against the workspace directory.
	 */
	Workspace app;

	public OpenFileMenu(Workspace app) {
		this.app = app;
	}

	public final void populate(Menu menu, List items) {
		MenuItem item = new MenuItem(menu, SWT.PUSH);
		item.setText("Open File");
		item.setEnabled(Platform.isWin32());
		item.addListener(SWT.Selection, new OpenFileListener(this, items));
	}

}
