/*
 * Base window for pages that show a progress group (initialising label, percentage bar and status
 * label) above a tab folder and a bordered content area, with subclasses supplying the tabs and
 * content through abstract hooks. createContents builds the widgets in a fixed order, creates
 * Runnable updaters that point back at this page, and then registers the page as the Logger2
 * message listener. The listener callbacks store values in shared fields (statusText, caption and
 * the progressUpdater counters) and queue the matching updater on the display thread. When the
 * shell is disposed, its bounds are captured in WindowStateStore.
 */
package com.alvilia.imogen.ui;

import com.alvilia.imogen.Logger2;
import com.alvilia.imogen.MessageListener;
import com.alvilia.imogen.ui.progress.PercentageProgressCanvas;
import com.alvilia.imogen.ui.progress.TransferProgressCanvas;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

public abstract class AbstractPageView extends org.eclipse.jface.window.ApplicationWindow implements MessageListener {
	protected String shellTitle;
	private String groupTitle;
	private String secondGroupTitle;
	private WindowStateStore pageState;

	protected ProgressUpdater progressUpdater;

	public TabFolder tabFolder;
	protected Label statusLabel;
	public PercentageProgressCanvas progressBar;
	protected TransferProgressCanvas memoryGauge;
	public Display display;
	public Label initialisingLabel;
	
	protected String statusText;
	protected String caption;
	protected String subtitle;

	protected StatusLabelUpdater2 statusUpdater;
	private StatusLabelUpdater statusLabelUpdater;

	protected RedrawTicker refreshTicker;

	public AbstractPageView(String shellTitle, String groupTitle, String secondGroupTitle) {
		// Passing null gives the window no parent shell.
		super(null);
		this.shellTitle = shellTitle;
		this.groupTitle = groupTitle;
		this.secondGroupTitle = secondGroupTitle;
	}

	@Override
	protected Composite createContents(Composite parent) {
		// display and pageState are set first because the dispose listener, the tab restore and
		// every runAsync call depend on them.
		this.display = this.getShell().getDisplay();
		this.pageState = new WindowStateStore(this);

		this.getShell().setText(this.shellTitle);
		this.getShell().addDisposeListener(new DisposeCleanupListener(this));

		Composite page = new Composite(parent, SWT.NONE);
		page.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_FILL | GridData.GRAB_VERTICAL));
		setColumns(page, 1);

		Group progressGroup = createGroup(page, this.groupTitle, 1, 0);

		this.initialisingLabel = new Label(progressGroup, 16777472);
		this.initialisingLabel.setText("Initialising");
		this.initialisingLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		this.statusLabelUpdater = new StatusLabelUpdater(this, this.initialisingLabel);

		this.progressBar = new PercentageProgressCanvas(progressGroup);
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.heightHint = 20;
		this.progressBar.setLayoutData(gridData);
		this.progressUpdater = new ProgressUpdater(this);

		// statusLabel exists before the Logger2 registration below because onMessage reads it
		// without a null check.
		this.statusLabel = new Label(progressGroup, 16777472);
		this.statusLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		this.statusUpdater = new StatusLabelUpdater2(this, this.statusLabel);

		// This registration comes after all three updaters are created, so callbacks never find a
		// half-built progress group.
		Logger2.getInstance().setListener(this);

		Group grid = createGroup(page, this.secondGroupTitle, 2, GridData.VERTICAL_ALIGN_FILL
				| GridData.GRAB_VERTICAL);
		// The default shouldShowHeader returns false. A subclass that returns true must also
		// override populateGroup, or the base version throws.
		if (shouldShowHeader()) {
			populateGroup(grid);
		}

		this.tabFolder = new TabFolder(grid, 8);
		this.tabFolder.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL
				| GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL));
		this.tabFolder.addSelectionListener(new TabSelectionListener(this));
		// The tabs must exist before the saved selection is restored below.
		buildTabs();

		// Reselect the tab that was stored in the page state, if any
		String tabName;
		if ((tabName = this.pageState.savedKey) != null && tabName.length() > 0) {
			// The first tab is the fallback, so buildTabs must create at least one tab whenever a
			// saved name exists. For example, with tabs "Log" and "Files", a saved "Files" selects
			// the second tab and a saved "Gone" keeps "Log".
			TabItem selTab = this.tabFolder.getItem(0);

			TabItem[] tabs;
			int count = (tabs = this.tabFolder.getItems()).length;
			for (int i = 0; i < count; i++) {
				TabItem tab = tabs[i];
				if (tab.getText().equals(tabName)) {
					selTab = tab;

					break;
				}
			}

			this.tabFolder.setSelection(selTab);
			// setSelection does not fire SWT selection events, so TabSelectionListener never sees
			// this change and the hook is called directly.
			onTabSelected(selTab);
		}

		Composite content = new Composite(page, SWT.BORDER);

		setHorizontalSpan(content, 2, 0);
		buildContent(content);
		return page;
	}

	protected abstract void buildTabs();

	protected void onTabSelected(TabItem tabItem) {
	}

	protected abstract void buildContent(Composite content);

	protected void populateGroup(Group grid) {
		throw new RuntimeException("Not implemented: Subclass should");
	}

	protected boolean shouldShowHeader() {
		return false;
	}

	/**
	 * Adds three widgets to the next row of a three-column grid: a bold name with a colon, a
	 * spacer, and a value label initialised to "-". It returns the value label so the caller can
	 * update it later.
	 */
	public static Label createLabeledText(Composite page, String name) {
		Label nameLabel = new Label(page, SWT.RIGHT);
		nameLabel.setText(name + ":");
		nameLabel.setFont(FontCache.getInstance().getBoldFont());

		Label separator = new Label(page, SWT.NONE);
		separator.setText(" ");

		Label value = new Label(page, SWT.NONE);
		value.setFont(FontCache.getInstance().getFont());
		value.setText("-");
		value.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		return value;
	}

	/**
	 * Uses the same three-cell row as createLabeledText, but the third cell is a checkbox whose
	 * initial state is options.
	 */
	public static Button createLabeledButton(Composite page, String name, boolean options) {
		Label nameLabel = new Label(page, SWT.RIGHT);
		nameLabel.setText(name + ":");
		nameLabel.setFont(FontCache.getInstance().getBoldFont());

		Label separator = new Label(page, SWT.NONE);
		separator.setText(" ");

		Button button = new Button(page, SWT.CHECK);
		button.setFont(FontCache.getInstance().getFont());
		button.setSelection(options);
		button.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		return button;
	}

	/**
	 * The gauge is fixed at 100 by 20 pixels; the caller stores it in memoryGauge so that
	 * refreshMemory can update it.
	 */
	protected static TransferProgressCanvas createMemoryGauge(Composite page, String memoryText) {
		TransferProgressCanvas memoryGauge = new TransferProgressCanvas(page, memoryText);
		GridData gridData = new GridData();
		gridData.widthHint = 100;
		gridData.heightHint = 20;
		memoryGauge.setLayoutData(gridData);

		return memoryGauge;
	}

	private static void setColumns(Composite group, int columnCount) {
		GridLayout layout = new GridLayout();
		layout.numColumns = columnCount;
		group.setLayout(layout);
	}

	/**
	 * gridDir is OR-ed with the horizontal fill and grab flags; passing 0 keeps only the
	 * horizontal behaviour.
	 */
	private Group createGroup(Composite page, String groupName, int groupColumns, int gridDir) {
		Group group = new Group(page, SWT.CENTER);
		group.setText(groupName);
		setHorizontalSpan(group, 2, gridDir);
		setColumns(group, groupColumns);
		return group;
	}

	public static void setHorizontalSpan(Control control, int span, int style) {
		GridData data = new GridData(style | GridData.HORIZONTAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL);
		data.horizontalSpan = span;
		control.setLayoutData(data);
	}

	/**
	 * Does nothing until a subclass assigns memoryGauge. It passes the free and total heap of the
	 * current JVM, which the local named max holds.
	 */
	public void refreshMemory() {
		if (this.memoryGauge != null) {
			Runtime runtime = Runtime.getRuntime();
			long max = runtime.totalMemory();
			this.memoryGauge.update(runtime.freeMemory(), max);
		}
	}

	/**
	 * Blocks the calling thread until the UI thread has run the initialising-label updater with
	 * the new statusText.
	 */
	public final void onError(String message) {
		this.statusText = message;

		if (this.statusLabelUpdater != null) {
			display.syncExec(this.statusLabelUpdater);
		}
	}

	/**
	 * Resets current to 0 so a new process starts with an empty bar, then queues both the bar and
	 * initialising-label updates.
	 */
	public final void onStart(int processMaximum) {
		if (this.progressUpdater != null) {
			this.progressUpdater.maximum = processMaximum;
			this.progressUpdater.current = 0;
			runAsync(this.progressUpdater);
			runAsync(this.statusLabelUpdater);
		}
	}

	public final void onProgress(int processCurrent) {
		// A repeated value queues nothing; for example, onProgress(5) followed by onProgress(5)
		// redraws only once. The label is refreshed only after onError has set statusText.
		if ((this.progressUpdater != null) && (this.progressUpdater.current != processCurrent)) {
			this.progressUpdater.current = processCurrent;
			runAsync(this.progressUpdater);
			
			if (statusText != null)
				runAsync(this.statusLabelUpdater);
		}
	}

	/**
	 * Runnables are dropped once the shell is gone, and any exception from asyncExec, such as a
	 * display disposed after the check, is swallowed.
	 */
	protected final void runAsync(Runnable runnable) {
		if (isShellDisposed()) {
			return;
		}
		try {
			this.display.asyncExec(runnable);
		} catch (Exception ignored) {
		}
	}

	/**
	 * Same guard as runAsync, but it waits for the runnable to finish on the UI thread.
	 */
	public final void runSync(Runnable runnable) {
		if (isShellDisposed()) {
			return;
		}
		try {
			this.display.syncExec(runnable);
		} catch (Exception ignored) {
		}
	}

	public final Display getDisplay2() {
		return this.display;
	}

	public void onMessage(String message) {
		// caption is read when StatusLabelUpdater2 runs, so when several messages arrive quickly
		// the queued updates all show the newest caption.
		this.caption = message;
		if (!this.statusLabel.isDisposed()) {
			runAsync(this.statusUpdater);
		}
	}

	public String getSubtitle() {
		return this.subtitle;
	}

	public final boolean isShellDisposed() {
		Shell shell = getShell();
		// The shell is null before the window is created, so this also reports true at that point.
		return (shell == null) || (shell.isDisposed());
	}

	public final WindowStateStore getPageState() {
		return this.pageState;
	}
}
