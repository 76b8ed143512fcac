/*
 * Main coordinator window. The constructor titles it and registers context-menu providers keyed by
 * element class. buildTabs adds four tabs (clients, slaves, blacklist, log) and then a
 * RedrawTicker, and onTabSelected points that ticker at whichever of the two live tables is
 * showing. buildContent lays out a memory gauge and two empty summary labels, which refreshMemory
 * fills from coordinator counts alongside the load progress bar.
 */
package com.alvilia.imogen.coordinator.view;

import com.alvilia.imogen.BuildInfo;
import com.alvilia.imogen.coordinator.Client;
import com.alvilia.imogen.coordinator.Connection;
import com.alvilia.imogen.coordinator.Coordinator;
import com.alvilia.imogen.discovery.HostName;
import com.alvilia.imogen.discovery.Network;
import com.alvilia.imogen.ui.AbstractPageView;
import com.alvilia.imogen.ui.ContextMenuHandler;
import com.alvilia.imogen.ui.Images;
import com.alvilia.imogen.ui.RedrawTicker;
import com.alvilia.imogen.ui.menu.ActionRegistry;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabItem;

/**
 * View with tabs for the information to display on the coordinator.
 */
public final class CoordinatorTabs extends AbstractPageView {
	/** Label showing the slave counts. */
	private Label slavesLabel;

	/** Label showing the client counts. */
	private Label clientsLabel;

	/** Table of clients. */
	private ClientTable clientTable;

	/** Table of slaves. */
	private SlaveTable slaveTable;

	/** Table of blacklisted hosts. */
	private CoordinatorPanel blacklistTable;

	/** Coordinator which is displaying. */
	private Coordinator coordinator;

	/**
	 * Creates a composite that displays my info contents.
	 * @param coordinator The coordinator to display.
	 */
	public CoordinatorTabs(final Coordinator coordinator) {
		// The title joins BuildInfo.VERSION and the local network address, e.g. "Imogen
		// Coordinator <version> - <address>".
		super("Imogen Coordinator " + BuildInfo.VERSION + " - " + Network.getLocalAddress(), "Load", "Connections");
		this.coordinator = coordinator;
		// Providers are registered per class: Connection rows get a kick menu, HostName rows an
		// allow menu, and Client rows an assign menu. The assign menu takes this.coordinator, so
		// the field must be set on the line above first.
		ActionRegistry.register(Connection.class, new KickMenuProvider());
		ActionRegistry.register(HostName.class, new AllowMenuProvider());
		ActionRegistry.register(Client.class, new AssignMenuProvider(this.coordinator));
	}

	/* (non-Javadoc)
	 * @see com.alvilia.imogen.ui.AbstractPageView#buildTabs()
	 */
	@Override
	protected final void buildTabs() {
		// Set the window icons.
		getShell().setImages(Images.getCoordinatorIcons());

		// Each tab is built in the same order: create the TabItem, build its composite, place the
		// table with FILL_BOTH layout data, then set the item's text, control and image.
		final TabItem clientsItem = new TabItem(tabFolder, SWT.NONE);
		final Composite clientsComposite = this.createTabComposite();
		// This table lists coordinator.getJobs().
		this.clientTable = new ClientTable(this.coordinator, clientsComposite, SWT.FULL_SELECTION);
		this.clientTable.getTable().setLayoutData(
				new GridData(GridData.FILL_BOTH));
		clientsItem.setText("Clients");
		clientsItem.setControl(clientsComposite);
		clientsItem.setImage(Images.loadImage("user.png"));

		// The handler is created for its side effect and is not kept in a field.
		new ContextMenuHandler(this.clientTable);

		final TabItem slavesItem = new TabItem(tabFolder, SWT.NONE);
		final Composite slavesComposite = this.createTabComposite();
		// This table lists coordinator.getSlaves(), unlike the clients table above.
		this.slaveTable = new SlaveTable(this.coordinator, slavesComposite, SWT.FULL_SELECTION);
		this.slaveTable.getTable().setLayoutData(
				new GridData(GridData.FILL_BOTH));
		slavesItem.setText("Slaves");
		slavesItem.setControl(slavesComposite);
		slavesItem.setImage(Images.loadImage("group.png"));

		new ContextMenuHandler(this.slaveTable);

		final TabItem blacklistItem = new TabItem(tabFolder, SWT.NONE);
		final Composite blacklistComposite = this.createTabComposite();
		// The blacklist panel is built without the coordinator.
		this.blacklistTable = new CoordinatorPanel(blacklistComposite, SWT.FULL_SELECTION);
		this.blacklistTable.getTable().setLayoutData(
				new GridData(GridData.FILL_BOTH));
		blacklistItem.setText("Blacklist");
		blacklistItem.setControl(blacklistComposite);
		blacklistItem.setImage(Images.loadImage("delete.png"));

		new ContextMenuHandler(this.blacklistTable);

		// The log tab gets no ContextMenuHandler, unlike the three tabs before it.
		final TabItem logItem = new TabItem(tabFolder, SWT.NONE);
		final Composite logComposite = this.createTabComposite();
		// The log table is built on coordinator.getLog() with SWT.NONE, so it lacks the
		// FULL_SELECTION row selection the other tables use.
		final LogTablePanel logTable = new LogTablePanel(this.coordinator.getLog(), logComposite, SWT.NONE);
		logTable.getTable().setLayoutData(
				new GridData(GridData.FILL_BOTH));
		logItem.setText("Log");
		logItem.setControl(logComposite);
		logItem.setImage(Images.loadImage("server_lightning.png"));

		// This sets the text of a label inherited from AbstractPageView.
		this.initialisingLabel.setText("Slaves In Use");
		// The ticker is created only after both tables exist. onTabSelected skips ticker updates
		// while this field is still null.
		this.refreshTicker = new RedrawTicker(this);
	}

	/* (non-Javadoc)
	 * @see com.alvilia.imogen.ui.AbstractPageView#onTabSelected(org.eclipse.swt.widgets.TabItem)
	 */
	@Override
	protected final void onTabSelected(TabItem item) {
		// subtitle holds the tab text, and the comparisons below match the exact strings set in
		// buildTabs, so renaming a tab there changes which branch runs.
		this.subtitle = item.getText();
		if (this.refreshTicker != null) {
			if (this.subtitle.equals("Clients")) {
				this.refreshTicker.setDrawable(this.clientTable);
			} else if (this.subtitle.equals("Slaves")) {
				this.refreshTicker.setDrawable(this.slaveTable);
			} else {
				// For any other tab (Blacklist or Log), the ticker's control is set to null
				// instead of a drawable table.
				this.refreshTicker.setControl(null);
			}
		}
	}

	/**
	 * Creates a composite suitable for putting inside a tab.
	 * @return A new composite.
	 */
	private Composite createTabComposite() {
		// The composite is parented to tabFolder with a one-column grid filling both directions,
		// so the single table inside can stretch to the tab.
		final Composite holder = new Composite(tabFolder, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		holder.setLayout(layout);
		holder.setLayoutData(
				new GridData(GridData.FILL_BOTH));
		return holder;
	}

	/* (non-Javadoc)
	 * @see com.alvilia.imogen.ui.AbstractPageView#buildContent(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected final void buildContent(Composite control) {
		// A four-column grid; the gauge and the two labels below are added to it in this order.
		control.setLayout(new GridLayout(4, false));
		this.memoryGauge = this.createMemoryGauge(control, "Memory Used");

		// Both labels start empty; only refreshMemory sets their text.
		this.slavesLabel = new Label(control, SWT.CENTER);
		this.slavesLabel.setLayoutData(
				new GridData(GridData.FILL_HORIZONTAL));

		this.clientsLabel = new Label(control, SWT.CENTER);
		this.clientsLabel.setLayoutData(
				new GridData(GridData.FILL_HORIZONTAL));
	}

	/* (non-Javadoc)
	 * @see com.alvilia.imogen.ui.AbstractPageView#refreshMemory()
	 */
	@Override
	public final void refreshMemory() {
		super.refreshMemory();

		// Update slave counts.
		final int slaveCount = this.coordinator.countSlaves();
		// For example, 12 slaves with 5 assigned gives "Slaves: 12 (5 assigned)".
		final StringBuilder slavesText = new StringBuilder();
		slavesText.append("Slaves: ");
		slavesText.append(slaveCount);
		slavesText.append(" (");
		// The "assigned" figure is countAssignedSlaves, not countActiveSlaves used for the bar.
		slavesText.append(this.coordinator.countAssignedSlaves());
		slavesText.append(" assigned)");
		this.slavesLabel.setText(slavesText.toString());

		// The client count comes from jobCount(), and the per-client figure below divides
		// getSlaveCount(), not countSlaves().
		final int clientCount = this.coordinator.jobCount();
		// Integer division with the divisor clamped to at least 1, so zero clients cannot throw
		// ArithmeticException. For example, 10 slaves over 3 clients gives 3, and over 0 clients
		// gives 10.
		final int clientLoading = this.coordinator.getSlaveCount() / Math.max(1, clientCount);
		final StringBuilder clientsText = new StringBuilder();
		clientsText.append("Clients: ");
		clientsText.append(clientCount);
		clientsText.append(" (");
		clientsText.append(clientLoading);
		clientsText.append(" slaves each, ");
		// For example, this builds "Clients: 3 (3 slaves each, 4 max)".
		clientsText.append(this.coordinator.getOptions().getMaxSlavesPerClient());
		clientsText.append(" max)");
		this.clientsLabel.setText(clientsText.toString());

		// The bar shows active slaves out of all slaves, e.g. 7 of 12.
		this.progressBar.setTotal(this.coordinator.countSlaves());
		this.progressBar.setCurrent(this.coordinator.countActiveSlaves());
		this.progressBar.redraw();
	}
}
