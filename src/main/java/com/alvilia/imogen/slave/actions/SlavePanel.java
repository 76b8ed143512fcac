package com.alvilia.imogen.slave.actions;

import com.alvilia.imogen.builder.BuildCache;
import com.alvilia.imogen.builder.BuildHistory;
import com.alvilia.imogen.slave.AddressBlacklist;
import com.alvilia.imogen.slave.HostInfo;
import com.alvilia.imogen.slave.HostList;
import com.alvilia.imogen.slave.view.SlaveTableView;
import com.alvilia.imogen.ui.contextmenu.ContributorRegistry;

import java.net.InetAddress;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Builds the slave table and a status line, fills the list from the build cache, then starts the
 * periodic discovery refresh.
 */
public class SlavePanel {
	/** The log */
	static final org.apache.log4j.h logger = org.apache.log4j.h.a(SlavePanel.class);

	/** The shared slave address list */
	private final AddressBlacklist slaveManager;
	/** Schedules the periodic slave refresh */
	final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
	/** The handle to the scheduled refresh, for cancellation */
	ScheduledFuture refreshFuture;
	/** The main composite that fills the view */
	Composite composite;
	/** The list of slaves this agent knows about */
	HostList slaveList;
	/** The table showing slave list */
	private SlaveTableView slaveTable;
	/** Refreshes the slave list in the background */
	private com.alvilia.imogen.slave.net.DiscoveryListener refresher;
	Label hostLabel;
	Label versionLabel;
	Label uptimeLabel;
	Label statusLabel;

	WindowBounds boundsStore;
	
	public SlavePanel(Shell parent, int style) {
		composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(1, false));

		// Shared instance; the menu builder registered below gets the same one.
		slaveManager = AddressBlacklist.getInstance();

		//the list of slaves
		slaveList = new HostList();
		slaveTable = new SlaveTableView(composite, slaveList);
		final GridData gd = new GridData(GridData.FILL_BOTH);
		slaveTable.getControl().setLayoutData(gd);

		//now we've set up the model, add a ContextMenu builder
		ContributorRegistry.register(HostInfo.class, new PeerMenuBuilder(slaveManager));
		
		//a status line at the bottom if we need one
		Composite status = new Composite(composite, SWT.NONE);
		status.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Seven columns: four labels with a bordered spacer label between each pair, in creation
		// order (4 + 3 = 7).
		status.setLayout(new GridLayout(7, false));
		
		hostLabel = new Label(status, SWT.NONE);
		hostLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		addSpacer(status);

		versionLabel = new Label(status, SWT.NONE);
		versionLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		addSpacer(status);

		uptimeLabel = new Label(status, SWT.NONE);
		uptimeLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		addSpacer(status);

		statusLabel = new Label(status, SWT.NONE);
		statusLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		StatusUpdater su = new StatusUpdater(this);
		// Registered before the cache loop below, so it is already observing when the cached hosts
		// are added.
		slaveList.addObserver(su);
		
		composite.addDisposeListener(new ShutdownListener(this, su));

		//fill with app cache now
		for (Iterator i = new BuildCache().iterator2(); i.hasNext();) {
			Map.Entry entry = (Map.Entry) i.next();
			final HostInfo host = new HostInfo((InetAddress) entry.getKey());
			final BuildHistory e = (BuildHistory) entry.getValue();
			host.setOs(null);
			host.setTeam(null);
			host.setMacAddress(null);
			slaveList.addHost(host);
		}

		refresher = new com.alvilia.imogen.slave.net.DiscoveryListener(slaveList);
		if (refreshFuture == null) {
			// The first run is immediate, then one every 4 seconds on the single executor thread,
			// so runs never overlap.
			refreshFuture = executor.scheduleAtFixedRate(refresher, 0, 4, TimeUnit.SECONDS);
		} else {
			refreshFuture.cancel(true); // cancel the earlier schedule
			refreshFuture = executor.scheduleAtFixedRate(refresher, 0, 4, TimeUnit.SECONDS);
		}
		
		// Created last, after the layout exists; its constructor sets the shell's size and
		// position right away.
		boundsStore = new WindowBounds(this, parent);
	}

	///////////////// utils /////////////

	private static void addSpacer(Composite status) {
		new Label(status, SWT.BORDER);
	}

}
