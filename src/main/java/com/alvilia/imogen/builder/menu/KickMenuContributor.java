/*
 * Adds "Kick" and "Kick and Blacklist" items for a selection of workers; both are disabled
 * whenever any selected worker is busy.
 */
package com.alvilia.imogen.builder.menu;

import com.alvilia.imogen.builder.BuildRunner;
import com.alvilia.imogen.builder.remote.WorkerInfo;
import com.alvilia.imogen.ui.Images;
import com.alvilia.imogen.ui.menu.MenuPopulator;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public final class KickMenuContributor implements MenuPopulator
{
	public KickMenuContributor(BuildRunner builder)
	{
	}
	
	public final void populate(Menu menu, List selected)	
	{
		boolean anyBusy = false;
		// Every selected item must be a WorkerInfo or the cast throws; an empty selection leaves
		// anyBusy false, so both items are enabled.
		for (Object o : selected)
		{
			WorkerInfo worker = (WorkerInfo)o;
			anyBusy |= worker.isBusy();
		}
		
		MenuItem kick = new MenuItem(menu, SWT.PUSH);
		kick.setText("Kick");
		kick.setEnabled(!anyBusy);
		kick.setImage(Images.loadImage("control_eject.png"));
		// Each item's listener gets this contributor and the same selection list.
		kick.addSelectionListener(new RemoveFilesAction(this, selected));
		
		MenuItem blacklist = new MenuItem(menu, SWT.PUSH);
		blacklist.setText("Kick and Blacklist");
		blacklist.setEnabled(!anyBusy);
		blacklist.setImage(Images.loadImage("cross.png"));
		blacklist.addSelectionListener(new ReleaseSlavesAction(this, selected));
	}
}
