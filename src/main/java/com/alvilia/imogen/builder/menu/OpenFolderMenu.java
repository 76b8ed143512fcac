/*
 * Adds an "Open Folder" push item with a folder icon to a context menu and attaches an
 * OpenFolderListener built from this menu and the selection.
 */
package com.alvilia.imogen.builder.menu;

import com.alvilia.imogen.Workspace;
import com.alvilia.imogen.ui.Images;
import com.alvilia.imogen.ui.menu.MenuPopulator;
import com.alvilia.imogen.utils.Platform;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public final class OpenFolderMenu implements MenuPopulator {
	Workspace app;

	public OpenFolderMenu(Workspace app) {
		this.app = app;
	}

	public final void populate(Menu menu, List items) {
		MenuItem item = new MenuItem(menu, SWT.PUSH);
		item.setImage(Images.loadImage("folder.png"));
		item.setText("Open Folder");
		// Unlike Open File, this item is also enabled on OS X; on any other platform it is shown
		// but greyed out.
		item.setEnabled(Platform.isWin32() || Platform.isOsx());
		item.addListener(SWT.Selection, new OpenFolderListener(this, items));
	}

}
