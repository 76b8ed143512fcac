/*
 * Builds a window panel with a status group (initialising label, progress bar, status label), a
 * session group holding optional extra content and a tab folder, and a bottom area, then keeps
 * those widgets current. onStart, onProgress, onError and accept store counts or text in fields
 * and queue shared updater Runnables on the display. The updaters read those fields when they run,
 * so only the latest values appear. Subclasses supply buildTabs and buildTab and may override
 * showSecondGroup, buildSecondGroup and onTabSelected.
 */
package com.alvilia.imogen.ui;

import com.alvilia.imogen.Logger2;
import com.alvilia.imogen.MessageSink;
import com.alvilia.imogen.ui.widgets.MemoryGauge;
import com.alvilia.imogen.ui.widgets.ProgressBar;
import com.alvilia.imogen.utils.Platform;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

public abstract class TabbedPanel extends org.a.a.i.k implements MessageSink {

    public Display display;
    public ProgressBar progressBar;
    protected MemoryGauge memoryGauge;
    public ResourceManager resourceManager;
    public TabFolder tabFolder;
    protected Label statusLabel;
    /**
     * Progress text, set by onError, that ProgressLabelUpdater shows with the remaining step
     * count.
     */
    protected String statusText;
    /**
     * Latest text from accept, read by StatusLabelUpdater only when it runs, so rapid calls show
     * just the last one.
     */
    protected String message;
    protected StatusLabelUpdater labelUpdater;
    protected String description;
    protected RedrawScheduler redrawScheduler;
    protected String title;
    private ProgressLabelUpdater progressUpdater;
    protected ProgressBarUpdater barUpdater;
    public Label initialisingLabel;
    private String selectedTab;
    private String groupTitle;
    /**
     * Static, so shared by every panel: the first a(...) call creates both, and FontDisposer
     * disposes them with that panel's widget.
     */
    protected static Font boldFont;
    protected static Font plainFont;

    public TabbedPanel(String title, String selectedTab, String groupTitle) {
        super(null);
        this.title = title;
        this.selectedTab = selectedTab;
        this.groupTitle = groupTitle;
    }

    public void updateMemoryGauge() {
        if (memoryGauge != null) {
            final Runtime runtime = Runtime.getRuntime();
            // totalMemory is the heap currently reserved, so 64 MB reserved with 16 MB free passes
            // 48 MB used out of 64 MB.
            final long max = runtime.totalMemory();
            memoryGauge.setUsage(max - runtime.freeMemory(), max);
        }
    }

    public final void onError(String message) {
        statusText = message;
        if (progressUpdater != null) {
            // syncExec blocks the caller until the label shows the new text.
            display.syncExec(progressUpdater);
        }
    }

    public final void onStart(int total) {
        // Does nothing until a(...) has created the updaters; each start resets the bar to 0 of
        // total.
        if (barUpdater != null) {
            barUpdater.maximum = total;
            barUpdater.value = 0;
            runAsync(barUpdater);
            runAsync(progressUpdater);
        }
    }

    public final void onProgress(int xx) {
        // A repeated value queues nothing; the label is requeued only when there is status text to
        // show.
        if (barUpdater != null && barUpdater.value != xx) {
            barUpdater.value = xx;
            runAsync(barUpdater);
            if (statusText != null) {
                runAsync(progressUpdater);
            }
        }
    }

    @Override
    protected Composite a(Composite parent) {
        display = u().getDisplay();
        resourceManager = new ResourceManager(this);
        int fontSize = Platform.isMac() ? 12 : 9;
        // The null check means only the first panel creates the fonts and registers FontDisposer;
        // later panels reuse them.
        if (boldFont == null) {
            boldFont = new Font(display, "Arial", fontSize, SWT.BOLD);
            plainFont = new Font(display, "Arial", fontSize, SWT.NORMAL);
            u().addDisposeListener(new FontDisposer(this));
        }
        u().setText(title);
        u().addDisposeListener(new PanelDisposeListener(this));
        final Composite panel = new Composite(parent, SWT.NONE);

        panel.setLayoutData(new GridData(GridData.FILL_VERTICAL));
        TabbedPanel.setColumns(panel, 1);

        final Group statusGroup = createGroup(panel, selectedTab, 1, SWT.NONE);
        // This label starts as "Initialising" and is later rewritten by ProgressLabelUpdater with
        // status text and remaining counts.
        initialisingLabel = new Label(statusGroup, SWT.CENTER | SWT.H_SCROLL);
        initialisingLabel.setText("Initialising");
        initialisingLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        progressUpdater = new ProgressLabelUpdater(this, initialisingLabel);
        progressBar = new ProgressBar(statusGroup);
        final GridData progressBarLayout = new GridData(GridData.FILL_HORIZONTAL);
        progressBarLayout.heightHint = 20;
        progressBar.setLayoutData(progressBarLayout);
        barUpdater = new ProgressBarUpdater(this);
        statusLabel = new Label(statusGroup, SWT.CENTER | SWT.H_SCROLL);
        statusLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        labelUpdater = new StatusLabelUpdater(this, statusLabel);
        // Comes after statusLabel and labelUpdater exist, since messages arriving through accept
        // use both.
        Logger2.getInstance().setListener(this);

        final Group sessionGroup = createGroup(panel, groupTitle, 2, GridData.FILL_VERTICAL);
        // buildSecondGroup runs only when a subclass makes showSecondGroup return true; the
        // default throws.
        if (showSecondGroup()) {
            buildSecondGroup(sessionGroup);
        }
        tabFolder = new TabFolder(sessionGroup, 8);
        final GridData tabLayout = new GridData(GridData.FILL_BOTH);
        tabFolder.setLayoutData(tabLayout);
        tabFolder.addSelectionListener(new TabSelectionListener(this));

        buildTabs();

        // Restores the tab whose text equals the name held by resourceManager, defaulting to the
        // first tab; onTabSelected is called directly because setSelection sends no selection
        // event.
        final String tabName = resourceManager.selectedTabName;
        if (tabName != null && tabName.length() > 0) {
            TabItem selectedTab = tabFolder.getItem(0);
            for (TabItem tabItem : tabFolder.getItems()) {
                if (tabItem.getText().equals(tabName)) {
                    selectedTab = tabItem;
                    break;
                }
            }
            tabFolder.setSelection(selectedTab);
            onTabSelected(selectedTab);
        }

        // The bottom area spans two grid columns and is filled by buildTab.
        final Composite existingTab = new Composite(panel, SWT.CENTER | SWT.BORDER);
        setSpan(existingTab, 2, 0);
        buildTab(existingTab);

        return panel;
    }

    /**
     * Adds three labels in order (a bold "heading:" label, a spacer, and a plain value label
     * reading "-") and returns the value label for later updates; the fonts are null until some
     * panel's a(...) has run.
     */
    public static Label createInfoRow(Composite parent, String heading) {
        final Label header = new Label(parent, SWT.RIGHT);
        header.setText(heading + ":");
        header.setFont(boldFont);

        new Label(parent, SWT.NONE).setText(" ");

        final Label value = new Label(parent, SWT.NONE);
        value.setFont(plainFont);
        value.setText("-");
        value.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        return value;
    }

    protected boolean showSecondGroup() {
        return false;
    }

    protected void buildSecondGroup(Group sessionGroup) {
        throw new RuntimeException("Not implemented: Subclass should");
    }

    protected abstract void buildTabs();

    protected void onTabSelected(TabItem selectedTab) {
    }

    protected abstract void buildTab(Composite parent);

    /**
     * Creates a MemoryGauge with a fixed 100 by 20 size hint.
     */
    protected static MemoryGauge createTextField(Composite parent, String title) {
        final MemoryGauge memoryGauge = new MemoryGauge(parent, title);
        final GridData memoryGaugeLayout = new GridData();
        memoryGaugeLayout.widthHint = 100;
        memoryGaugeLayout.heightHint = 20;
        memoryGauge.setLayoutData(memoryGaugeLayout);
        return memoryGauge;
    }

    private static void setColumns(Composite parent, int columns) {
        final GridLayout layout = new GridLayout();
        layout.numColumns = columns;
        parent.setLayout(layout);
    }

    private Group createGroup(Composite parent, String title, int columns, int includeMask) {
        final Group group = new Group(parent, SWT.CENTER);
        group.setText(title);
        // Every group spans two parent cells; includeMask adds GridData fill flags, such as
        // FILL_VERTICAL for the session group.
        setSpan(group, 2, includeMask);
        setColumns(group, columns);
        return group;
    }

    public static void setSpan(Control control, int gridWidth, int includeMask) {
        final GridData gridData = new GridData(GridData.FILL_HORIZONTAL | includeMask);
        gridData.horizontalSpan = gridWidth;
        control.setLayoutData(gridData);
    }

    /**
     * Skipped once the shell is gone; exceptions from asyncExec, such as on a disposed display,
     * are dropped.
     */
    protected final void runAsync(Runnable updater) {
        if (!isShellDisposed()) {
            try {
                display.asyncExec(updater);
            } catch (Exception e) {
                // Ignore.
            }
        }
    }

    public final void runSync(Runnable updater) {
        if (!isShellDisposed()) {
            try {
                display.syncExec(updater);
            } catch (Exception e) {
                // Ignore.
            }
        }
    }

    public final Display getDisplay2() {
        return display;
    }

    /**
     * statusLabel must exist, so this is for use after a(...) has run; the label is checked here
     * and again by the updater.
     */
    public void accept(String message) {
        this.message = message;
        if (!statusLabel.isDisposed()) {
            runAsync(labelUpdater);
        }
    }

    public String getDescription() {
        return description;
    }

    public final boolean isShellDisposed() {
        // A null from u() counts as disposed, so runAsync and runSync do nothing then.
        final Shell shell = u();
        return shell == null || shell.isDisposed();
    }
}
