/*
 * Adds two push items, Kick and Kick and Blacklist, to a context menu. Each item is wired to a
 * listener that acts on the same list of selected rows passed to populate.
 */
package com.alvilia.imogen.coordinator.view;

import com.alvilia.imogen.ui.Images;
import com.alvilia.imogen.ui.menu.MenuPopulator;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public final class KickMenuProvider implements MenuPopulator
{
	@Override
	public final void populate(Menu menu, List slaves)
	{
		MenuItem kickItem = new MenuItem(menu, SWT.PUSH);
		kickItem.setText("Kick");
		kickItem.setImage(Images.loadImage("control_eject.png"));
		// The listener keeps this list reference, so it acts on whatever the list holds when the
		// item is chosen.
		kickItem.addSelectionListener(new KickSelectionListener(this, slaves));

		MenuItem blacklistItem = new MenuItem(menu, SWT.PUSH);
		blacklistItem.setText("Kick and Blacklist");
		blacklistItem.setImage(Images.loadImage("cross.png"));
		blacklistItem.addSelectionListener(new KickAndBlacklistSelectionListener(this, slaves));
	}
}
