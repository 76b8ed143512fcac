package com.alvilia.imogen.slave.monitor;

import com.alvilia.imogen.ui.Images;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * Slave window.
 */
public class SlaveMonitorWindow
{

	// obtain the logger for this class
	static
	{
		Logger.getLogger(SlaveMonitorWindow.class);
	}

	protected Shell shell;

	/** List of common slave actions. */
	protected SlaveAction[] actions;

	/** The name resolver thread. */
	private final HostResolverThread resolver;

	/** The handle to the table column listener. */
	private final Listener columnListener;

	/** The action buttons. */
	Button[] actionButtons;

	/** The current selection. */
	protected List selectedSlaves;

	/** The viewer. */
	protected SlaveTableViewer viewer;

	/** The discovery thread. */
	private final DiscoveryThread discoveryThread;

	/** The display. */
	private Display display;

	private final Image icon;
	
	/** The slaves seen. */
	Map hosts;

	

	final Table table;


	/**
	 * Instantiates a new slave monitor window.
	 * 
	 * @param display The display
	 * @param title The title
	 */
	public SlaveMonitorWindow(Display display, String title)
	{
		this.display = display;

		this.icon = Images.getImogenIcon16();

		loadActions();

		this.shell = new Shell(display);
		this.shell.setText(title);
		this.shell.setImage(this.icon);
		// FIXME: handle multiple monitors
		Monitor primaryMonitor = this.display.getPrimaryMonitor();
		Rectangle bounds = primaryMonitor.getBounds();
		Rectangle rect = this.shell.getBounds();
		// Centers the shell on the primary monitor. For example, a 1920-wide monitor at x 0 and a
		// 600-wide shell give x = 660.
		int x = bounds.x + (bounds.width - rect.width) / 2;
		int y = bounds.y + (bounds.height - rect.height) / 2;
		this.shell.setLocation(x, y);
		final GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 1;
		this.shell.setLayout(gridLayout);

		// a map of slave IP addresses to connections
		this.hosts = new HashMap();

		// MULTI allows several rows to be selected, so one action can apply to many slaves.
		this.table = new Table(this.shell, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.BORDER);
		this.table.setLayoutData(new GridData(GridData.FILL_BOTH));

		// add sorting
		this.sortColumnIndex = 0;
		this.sortAscending = true;
		// This must exist before addColumn, which attaches it to each column.
		this.columnListener = new SortColumnListener(this);

		// add columns
		final int width = 60;
		// The column order must match the SlaveHost.getColumnValue indices 0 to 8.
		this.addColumn("Name", 200);
		this.addColumn("Team", width);
		this.addColumn("OS", 50);
		this.addColumn("Version", 70);
		this.addColumn("CPUs", width);
		this.addColumn("Cache", 70);
		this.addColumn("Uptime", 70);
		this.addColumn("Ping", 58);
		this.addColumn("Status", 200);

		this.table.setLinesVisible(true);
		this.table.setHeaderVisible(true);
		this.table.addSelectionListener(new SelectionChangedAdapter(this));

		this.viewer = new SlaveTableViewer(this, this.table);
		this.viewer.getControl().addListener(SWT.MenuDetect, new ContextMenuListener(this, display));

		// add a group for buttons
		final Composite btnGroup = new Composite(this.shell, SWT.NONE);
		btnGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		final GridLayout gridLayout2 = new GridLayout();
		// One grid column per action button, plus the filler label and Close. For example, two
		// actions give 4 columns.
		gridLayout2.numColumns = 2 + this.actions.length;
		btnGroup.setLayout(gridLayout2);

		// add buttons
		int index = 0;
		this.actionButtons = new Button[this.actions.length];

		// add action buttons
		for (SlaveAction action : this.actions)
		{
			final Button button = createButton(btnGroup, action.getName());
			// The button stays disabled until SelectionChangedAdapter sees a selected row.
			button.setEnabled(false);
			button.addSelectionListener(new ActionItemAdapter(this, action));
			this.actionButtons[index++] = button;
		}

		final Label label = new Label(btnGroup, SWT.NONE);
		// The filler takes the spare width, which pushes Close to the right edge.
		label.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		final Button closeBtn = createButton(btnGroup, "Close");
		closeBtn.addSelectionListener(new CloseAdapter(this));

		this.shell.open();

		// start resolver thread
		this.resolver = new HostResolverThread(this);
		// The resolver is assigned and started before discovery, because updateSlave enqueues into
		// it from the discovery thread.
		this.resolver.start();

		this.discoveryThread = new DiscoveryThread(this);
		this.discoveryThread.start();

	}


	protected void loadActions()
	{
		final List actions = new LinkedList();
		actions.add(new TogglePauseAction());
		actions.add(new RestartAction());
		this.actions = new SlaveAction[actions.size()];
		// toArray fills the presized array in insertion order, and that order sets the button
		// order.
		this.actions = (SlaveAction[])actions.toArray(this.actions);
	}


	private static Button createButton(Composite parent, final String btnText)
	{
		// Null text is rejected before any widget is created.
		if (btnText == null)
		{
			throw new NullPointerException();
		}
		final Button button = new Button(parent, SWT.NONE);
		button.setText(btnText);
		final GridData gridData = new GridData();
		gridData.widthHint = 86;
		button.setLayoutData(gridData);
		return button;
	}

	/** The sort column index. */
	int sortColumnIndex;

	/** The sort ascending. */
	boolean sortAscending;


	private TableColumn addColumn(String text, int width)
	{
		final TableColumn column = new TableColumn(this.table, SWT.CENTER);
		column.setResizable(true);
		column.setText(text);
		column.setWidth(width);
		column.setAlignment(SWT.CENTER);
		column.addListener(SWT.Selection, this.columnListener);
		return column;
	}


	/**
	 * Refresh.
	 */
	private void refresh()
	{
		if (!this.shell.isDisposed())
		{
			// This is called from the resolver and discovery threads. asyncExec hands the refresh
			// to the UI thread.
			this.display.asyncExec(new RefreshRunnable(this));
		}
	}


	/**
	 * Sets the host name.
	 * 
	 * @param address The address
	 * @param hostName The host name
	 */
	final void setHostName(final InetAddress address, final String hostName)
	{
		// find existing host or create a new one
		final SlaveHost host = getOrCreateHost(address);

		host.setHostName(hostName);

		refresh();
	}

	/**
	 * On slave data.
	 * 
	 * @param slaveInfo The slave info
	 */
	final void updateSlave(SlaveInfo slaveInfo)
	{
		final InetAddress address = slaveInfo.getAddress();

		// find existing host or create a new one
		final SlaveHost host = getOrCreateHost(address);

		host.setInfo(slaveInfo);

		// Every ACK re-queues the address, so the name is looked up again on each discovery round.
		this.resolver.enqueue(address);

		refresh();
	}


	private SlaveHost getOrCreateHost(final InetAddress address)
	{
		boolean addedNew = false;
		SlaveHost host = null;
		// The viewer locks the same map while it reads it, so the check and the put happen
		// atomically with respect to that read.
		synchronized (this.hosts)
		{
			host = (SlaveHost)this.hosts.get(address);
			if (host == null)
			{
				host = new SlaveHost(address);
				this.hosts.put(address, host);
				addedNew = true;
			}
		}
		// The refresh runs outside the lock. Callers refresh again after updating, so a new host
		// triggers two refreshes.
		if (addedNew)
		{
			refresh();
		}
		return host;
	}

}
