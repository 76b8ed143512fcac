/*
 * Adds a "Refresh Checksums" item to a context menu and wires it to checksum recalculation only
 * when no selected item is flagged.
 */
package com.alvilia.imogen.builder.menu;

import com.alvilia.imogen.Options2;
import com.alvilia.imogen.builder.BuildRunner;
import com.alvilia.imogen.ui.menu.MenuPopulator;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public final class RefreshChecksumsMenu implements MenuPopulator {
	BuildRunner builder;

	public RefreshChecksumsMenu(BuildRunner builder) {
		this.builder = builder;
	}

	public final void populate(Menu menu, List items) {
		MenuItem item = new MenuItem(menu, SWT.PUSH);
		item.setText("Refresh Checksums");
		// a single flagged entry disables the whole action
		for (Options2 options : (List<Options2>) items)
			if (options.isEnabled()) {
				item.setEnabled(false);
				break;
			}
		// A new MenuItem starts enabled, so this check reads the loop's outcome: an empty
		// selection, or one with no flagged entry, gets the listener, and a disabled item gets
		// none.
		if (item.isEnabled())
			item.addSelectionListener(new RecalcChecksumAction(this, menu, items));
	}

}
