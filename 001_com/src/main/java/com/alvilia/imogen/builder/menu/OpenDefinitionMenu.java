/*
 * Adds one push-style item to a context menu whose label depends on the selection size, enabled
 * only on Windows, and hands this menu and the selection list to its listener.
 */
package com.alvilia.imogen.builder.menu;

import com.alvilia.imogen.builder.BuildRunner;
import com.alvilia.imogen.ui.menu.MenuPopulator;
import com.alvilia.imogen.utils.Platform;

import java.util.List;

import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public final class OpenDefinitionMenu implements MenuPopulator {
	BuildRunner builder;

	public OpenDefinitionMenu(BuildRunner builder) {
		this.builder = builder;
	}

	public final void populate(Menu menu, List items) {
		MenuItem item = new MenuItem(menu, 8);
		// The plural label is used whenever the list holds anything other than exactly one item,
		// and that includes an empty list.
		if (items.size() == 1)
			item.setText("Open Definition");
		else
			item.setText("Open Definitions");
		item.setEnabled(Platform.isWin32());
		item.addListener(13, new DeleteFilesListener(this, items));
	}

}
