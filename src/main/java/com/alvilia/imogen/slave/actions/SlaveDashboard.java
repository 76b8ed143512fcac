package com.alvilia.imogen.slave.actions;

import com.alvilia.imogen.builder.BuildHistoryCache;
import com.alvilia.imogen.builder.CacheEntry;
import com.alvilia.imogen.slave.ConnectionRegistry;
import com.alvilia.imogen.slave.SlaveCollection;
import com.alvilia.imogen.slave.SlaveInfo;
import com.alvilia.imogen.slave.hosts.HostTableViewer;
import com.alvilia.imogen.slave.net.PingManager;
import com.alvilia.imogen.ui.menu.ActionRegistry;
import com.alvilia.util.ModelObserver;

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
 * Holds the Slave list with its status bar and registers the slave menus.
 */
public class SlaveDashboard
{
	static final org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger(SlaveDashboard.class);

	/**
	 * A single thread, so one poll never overlaps the next.
	 */
	final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
	ScheduledFuture refreshTask;

	Composite panel;
	SlaveCollection slaveList;
	private HostTableViewer slaveTable;
	PingManager poller;
	Label slavesLabel;
	Label cpusLabel;
	Label speedLabel;
	Label cacheLabel;
	WindowBoundsStore boundsStore;
	ModelObserver listObserver;
	private final ConnectionRegistry manager;

	public SlaveDashboard(final Shell parent, final int style) {

		panel = new Composite(parent, SWT.NONE);
		panel.setLayout(new GridLayout(1, false));

		manager = ConnectionRegistry.getInstance();
		slaveList = new SlaveCollection();
		slaveTable = new HostTableViewer(panel, slaveList);
		slaveTable.getControl().setLayoutData(new GridData(GridData.FILL_BOTH));

		ActionRegistry.register(SlaveInfo.class, new SlaveMenuBuilder(manager));

		// Status bar along the bottom
		Composite c = new Composite(panel, SWT.NONE);
		c.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Seven columns fit the four labels and the three spacers between them on one row.
		c.setLayout(new GridLayout(7, false));
		slavesLabel = new Label(c, SWT.NONE);
		slavesLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		addSpacer(c);
		cpusLabel = new Label(c, SWT.NONE);
		cpusLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		addSpacer(c);
		speedLabel = new Label(c, SWT.NONE);
		speedLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		addSpacer(c);
		cacheLabel = new Label(c, SWT.NONE);
		cacheLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// Put listeners on
		listObserver = new StatusRefresher(this);
		// The observer is attached before the history slaves are added below, so those additions
		// happen with it in place.
		slaveList.addObserver(listObserver);

		panel.addDisposeListener(new DisposeHandler(this));

		// Load the old data from the build history
		BuildHistoryCache cache = new BuildHistoryCache();
		for (Iterator i = cache.entries(); i.hasNext();) {
			Map.Entry cell = (Map.Entry) i.next();
			// Slaves loaded from the history start with only their address; OS, team and MAC
			// address are set to null.
			SlaveInfo slave = new SlaveInfo((InetAddress) cell.getKey());
			CacheEntry entry = (CacheEntry) cell.getValue();
			slave.setOs(null);
			slave.setTeam(null);
			slave.setMacAddress(null);
			slaveList.addSlave(slave);
		}
		poller = new PingManager(slaveList);
		if (refreshTask == null) {
			// The first poll runs at once, then every 4 seconds.
			refreshTask = scheduler.scheduleAtFixedRate(poller, 0, 4, TimeUnit.SECONDS);
		} else {
			refreshTask.cancel(true);
			refreshTask = scheduler.scheduleAtFixedRate(poller, 0, 4, TimeUnit.SECONDS);
		}

		// Created last; its constructor applies the saved or default bounds to the parent shell.
		boundsStore = new WindowBoundsStore(this, parent);
	}

	private static void addSpacer(final Composite c) {
		// An empty bordered label acts as a separator between status fields.
		new Label(c, SWT.BORDER);

	}

	/**
	 * Detaches the observer, stops the polling, saves the bounds and disposes the panel.
	 */
	static void shutdown(final SlaveDashboard dashboard) {
		// Detached first, so list changes made while polling stops no longer reach the status
		// observer.
		dashboard.slaveList.deleteObserver(dashboard.listObserver);
		// Interrupts a poll that is running; shutdownNow then drops any queued runs, which are
		// only logged.
		dashboard.refreshTask.cancel(true);
		for (Runnable runnable : dashboard.scheduler.shutdownNow()) {
			if (log.isInfoEnabled()) {
				log.info("Shutting down: " + runnable);
			}
		}
		dashboard.poller.stopReceivers();
		// Reads the shell's bounds, so it must run while the shell is still undisposed.
		dashboard.boundsStore.save();
		dashboard.panel.dispose();
	}

}
