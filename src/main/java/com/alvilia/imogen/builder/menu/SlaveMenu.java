/*
 * Fills a context menu for selected builds with Browse, Kick, Kick and Blacklist, and Watch items.
 * Kick receives the selected builds, Kick and Blacklist receives the set of their workers, and
 * both are disabled when any selected build is local.
 */
package com.alvilia.imogen.builder.menu;

import com.alvilia.imogen.builder.BuildRunner;
import com.alvilia.imogen.builder.remote.BuildInfo;
import com.alvilia.imogen.ui.Images;
import com.alvilia.imogen.ui.menu.MenuPopulator;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public final class SlaveMenu implements MenuPopulator {
	BuildRunner builder;

	public SlaveMenu(BuildRunner builder) {
		this.builder = builder;
	}

	public final void populate(Menu menu, List items) {
		// The TreeSet drops duplicate workers and keeps them sorted, so builds on workers B, A and
		// B give the set {A, B}.
		Set hosts = new TreeSet();
		boolean local = false;
		for (BuildInfo build : (List<BuildInfo>) items) {
			hosts.add(build.getWorker());
			// Becomes true as soon as any one build is local and stays true for the rest of the
			// loop.
			local |= build.isLocal();
		}

		MenuItem browseItem = new MenuItem(menu, SWT.PUSH);
		browseItem.setText("Browse..");
		browseItem.setEnabled(true);
		browseItem.setImage(Images.loadImage("magnifier.png"));
		browseItem.addListener(SWT.Selection, new ShowDetailsListener(this, items, menu));
		MenuItem kickItem = new MenuItem(menu, SWT.PUSH);
		kickItem.setText("Kick");
		kickItem.setEnabled(!local);
		kickItem.setImage(Images.loadImage("control_eject.png"));
		kickItem.addSelectionListener(new KickWorkersAction(this, menu, items));
		MenuItem blacklistItem = new MenuItem(menu, SWT.PUSH);
		blacklistItem.setText("Kick and Blacklist");
		blacklistItem.setEnabled(!local);
		blacklistItem.setImage(Images.loadImage("cross.png"));
		blacklistItem.addSelectionListener(new KickBlacklistAction(this, menu, hosts));
		// Watch keeps the default enabled state and opens one watch window per selected build.
		MenuItem watchItem = new MenuItem(menu, SWT.PUSH);
		watchItem.setText("Watch");
		watchItem.setImage(Images.loadImage("application_xp_terminal.png"));
		watchItem.addSelectionListener(new WatchAction(this, items, menu));
	}

}
