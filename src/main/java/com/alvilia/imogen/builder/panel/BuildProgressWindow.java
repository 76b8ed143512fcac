package com.alvilia.imogen.builder.panel;

import com.alvilia.util.Formats;
import com.alvilia.util.ModelObserver;
import com.alvilia.util.XmlLineList;
import com.alvilia.imogen.Browsable;
import com.alvilia.imogen.Locatable;
import com.alvilia.imogen.Logger2;
import com.alvilia.imogen.MessageSink;
import com.alvilia.imogen.NamedEntry;
import com.alvilia.imogen.NodeCollection;
import com.alvilia.imogen.Options2;
import com.alvilia.imogen.Project;
import com.alvilia.imogen.ReferenceHolder;
import com.alvilia.imogen.Target;
import com.alvilia.imogen.Tool;
import com.alvilia.imogen.builder.BuildListener;
import com.alvilia.imogen.builder.BuildRunner;
import com.alvilia.imogen.builder.BuildStatistics;
import com.alvilia.imogen.builder.RemoteCache;
import com.alvilia.imogen.builder.command.CommandResult;
import com.alvilia.imogen.builder.timeline.Timeline;
import com.alvilia.imogen.builder.analysis.TreeBrowser;
import com.alvilia.imogen.builder.graph.DotGraph;
import com.alvilia.imogen.builder.graph.GraphView;
import com.alvilia.imogen.builder.graph.ImageMap;
import com.alvilia.imogen.builder.menu.BrowseMenu;
import com.alvilia.imogen.builder.menu.FilterMenuContributor;
import com.alvilia.imogen.builder.menu.JobMenu;
import com.alvilia.imogen.builder.menu.KickMenuContributor;
import com.alvilia.imogen.builder.menu.OpenFileMenu;
import com.alvilia.imogen.builder.menu.OpenFolderMenu;
import com.alvilia.imogen.builder.menu.ReScanReferencesMenu;
import com.alvilia.imogen.builder.menu.RefreshChecksumsMenu;
import com.alvilia.imogen.builder.menu.SlaveMenu;
import com.alvilia.imogen.builder.job2.BuildJob;
import com.alvilia.imogen.builder.job2.Job;
import com.alvilia.imogen.builder.remote.BuildInfo;
import com.alvilia.imogen.builder.remote.Recruiter;
import com.alvilia.imogen.builder.remote.WorkerInfo;
import com.alvilia.imogen.builder.remote.WorkerPool;
import com.alvilia.imogen.ui.AbstractPageView;
import com.alvilia.imogen.ui.Images;
import com.alvilia.imogen.ui.RedrawTicker;
import com.alvilia.imogen.ui.menu.ActionRegistry;
import com.alvilia.imogen.ui.widgets.MemoryControl;
import com.alvilia.imogen.utils.CrashReporter;
import com.alvilia.imogen.utils.Callback;
import com.alvilia.imogen.utils.Platform;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Semaphore;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

/**
 * The build progress window informs the user what is going on during a
 * build process.
 */
public final class BuildProgressWindow extends AbstractPageView implements BuildListener, MessageSink, Callback
{
    /**
     * Fields without private are read by the Runnable and listener classes in this package, which
     * receive this window as owner.
     */
    BuildRunner builder;
    Text output;
    private JobsView threadsView;
    private Timeline activityView;
    Button cancelButton;
    Color whiteColor;
    Color blackColor;
    private LogFlusher outputLogger;
    private String buildName;
    Button closeWhenFinishedButton;
    /**
     * Set by onFinished and cleared by FinishedAction when the window should close itself instead
     * of waiting for the user.
     */
    boolean closing;
    private String buildNotesUrl;
    TabItem analysisTab;
    TabItem visualisationTab;
    TreeBrowser analysisView;
    GraphView visualisationView;
    /**
     * Stays null when only analysing.
     */
    List jobsList;
    WorkerTablePanel hostsView;
    private StepTable stepTable;
    Font courierFont;
    JobTable jobsView;
    /**
     * Created with no permits; createContents releases one, which lets waitUntilReady return.
     */
    private Semaphore windowReady;
    private Label elapsedTimeLabel;
    /**
     * Registers context menus and this window as a build listener. The caller opens the window on
     * the UI thread; waitUntilReady blocks until the contents exist.
     */
    public BuildProgressWindow(BuildRunner builder, String projectPath, String buildName, String buildNotesUrl)
    {
        super(projectPath, "Progress", "Activity");

        // Register parts of the builder for context menus
        ActionRegistry.register(Browsable.class,       new BrowseMenu(builder));
        ActionRegistry.register(ReferenceHolder.class, new ReScanReferencesMenu(builder));
        ActionRegistry.register(NamedEntry.class,      new OpenFileMenu(builder.getContext()));
        ActionRegistry.register(Locatable.class,       new OpenFolderMenu(builder.getContext()));
        ActionRegistry.register(Options2.class,        new RefreshChecksumsMenu(builder));
        ActionRegistry.register(NodeCollection.class,  new FilterMenuContributor(builder));
        ActionRegistry.register(Job.class,             new JobMenu(builder));
        ActionRegistry.register(BuildInfo.class,       new SlaveMenu(builder));
        ActionRegistry.register(WorkerInfo.class,      new KickMenuContributor(builder));

        this.builder = builder;
        this.shellTitle = projectPath;
        this.buildName = buildName;
        this.buildNotesUrl = buildNotesUrl;

        // Failed jobs are only collected when not just analysing
        if (!builder.getOptions().isAnalyse())
        {
            this.jobsList = new LinkedList();
        }

        // Register as a build listener
        builder.addListener(this);

        // Must exist before the window opens, since createContents releases it.
        windowReady = new Semaphore(0);
    }

    /**
     * Blocks until the window contents exist, so callers can use the widgets once this returns.
     */
    public final void waitUntilReady()
    {
        try
        {
            // Wait until the window has been created
            windowReady.acquire();
            windowReady.release();
        }
        catch (InterruptedException e)
        {
            // If interrupted, this returns without waiting further, so the window contents may
            // not exist yet.
            e.printStackTrace();
        }
    }

    public final void onOutput(String output)
    {
        // outputLogger is created in buildTabs, so output arriving before then is discarded.
        if (this.outputLogger != null)
        {
          outputLogger.addLine(output);
          runAsync(outputLogger);
        }
    }

    /**
     * Shows the result of a failed build in the output.
     */
    public final void onResult(CommandResult result)
    {
        onOutput(result.toString());
    }

    @Override
    public final void refreshMemory()
    {
        super.refreshMemory();
        // elapsedTimeLabel is created in buildContent and is null before then.
        this.elapsedTimeLabel.setText("Elapsed Time: " + Formats.shortDuration(this.builder.getElapsedTime()));
    }

    /**
     * Open the window and process events for it.
     */
    public final void fire()
    {
        // open() is set to block, so fire returns only when the window closes.
        try
        {
            Display.getDefault();
            setDefaultImages(Images.getBuilderIcons());
            setBlockOnOpen(true);
            open();
        }
        catch (NoClassDefFoundError e)
        {
            // A missing class is taken as missing SWT libraries and exits with 667, distinct from
            // the 666 used for any other failure.
            System.out.println("Error creating window (missing SWT libraries?): " + e);
            System.exit(667);
        }
        catch (Throwable e)
        {
            // Any other failure is reported before exiting with 666.
            CrashReporter.reportError(e, null);
            e.printStackTrace();
            System.exit(666);
        }
    }

    /**
     * Creates the colours and font, then the window contents, and signals
     * that the window is ready.
     */
    @Override
    protected final Composite createContents(Composite parent)
    {
        // These must exist before super.createContents, which builds the contents that use them.
        this.whiteColor = new Color(getShell().getDisplay(), 255, 255, 255);
        this.blackColor = new Color(getShell().getDisplay(), 0, 0, 0);
        int baseSize = Platform.isMac() ? 12 : 9;
        this.courierFont = new Font(getShell().getDisplay(), "Courier New", baseSize, SWT.NORMAL);

        // Create the window normally
        Composite panel = super.createContents(parent);
        // Logger messages go to the status line through accept; onMessage carries build output.
        Logger2.getInstance().setListener((MessageSink) this);

        // Handle window closing by the user
        getShell().addDisposeListener(new ViewDisposeListener(this));
        // Released only after the contents and the dispose listener exist; this unblocks
        // waitUntilReady.
        windowReady.release();
        return panel;
    }

    /**
     * Generate standard controls for the window
     */
    @Override
    protected final void buildContent(Composite bottomComposite)
    {
        // Create the six columns
        bottomComposite.setLayout(new GridLayout(6, false));

        // Checked unless --keepWindowOpen (or --analyse, below), so a finished build closes the window unless the user unchecks it.
        closeWhenFinishedButton = new Button(bottomComposite, SWT.CHECK | SWT.LEFT);
        closeWhenFinishedButton.setText("Close When Finished");
        closeWhenFinishedButton.setSelection(!builder.getOptions().getKeepWindowOpen());
        closeWhenFinishedButton.addSelectionListener(new StopButtonListener(this));

        memoryGauge = createMemoryGauge(bottomComposite, "Memory Used");
        // Separation
        new Label(bottomComposite, SWT.SEPARATOR | SWT.VERTICAL);
        new MemoryControl(bottomComposite);

        // Create a label for the status and fill up the remaining space
        elapsedTimeLabel = new Label(bottomComposite, SWT.CENTER);
        // The status label takes all spare width, leaving the cancel button at its 80-pixel hint.
        elapsedTimeLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        cancelButton = new Button(bottomComposite, SWT.FLAT);
        GridData gdata = new GridData();
        gdata.widthHint = 80;
        cancelButton.setLayoutData(gdata);
        cancelButton.setText("Cancel");
        cancelButton.addSelectionListener(new CancelListener(this));

        // When only analysing there is nothing to cancel, and the window waits for Close
        if (builder.getOptions().isAnalyse())
        {
            closeWhenFinishedButton.setSelection(false);
            closeWhenFinishedButton.setEnabled(false);
            cancelButton.setText("Close");
        }
    }

    @Override
    protected final void onTabSelected(TabItem item)
    {
        // The tab text also becomes the subtitle returned by getSubtitle.
        final String selectedTabName = item.getText();
        this.subtitle = selectedTabName;
        // refreshTicker is created only when not analysing, so in analysis mode a tab change
        // only updates the subtitle.
        if (refreshTicker != null)
        {
            if (selectedTabName.equals("Activity"))
            {
                // Activity and Threads use frequency 25, other tabs 2; Activity also refreshes at
                // once so it is current when shown.
                refreshTicker.setFramesPerSecond(25);
                refreshTicker.setControl(this.activityView);
                this.activityView.redraw();
            }
            else if (selectedTabName.equals("Threads"))
            {
                refreshTicker.setFramesPerSecond(25);
                refreshTicker.setDrawable(this.threadsView);
            }
            else if (selectedTabName.equals("Hosts"))
            {
                refreshTicker.setFramesPerSecond(2);
                refreshTicker.setDrawable(this.hostsView);
            }
            else
            {
                refreshTicker.setFramesPerSecond(2);
                // Other tabs clear the redraw target, so nothing is redrawn on schedule.
                refreshTicker.setControl((Control) null);
            }
        }
    }

    @Override
    protected final boolean shouldShowHeader()
    {
        return true;
    }

    @Override
    protected final void populateGroup(Group jobGroup)
    {
        this.stepTable = new StepTable(jobGroup, builder.getJobList(), SWT.FULL_SELECTION | SWT.BORDER);
        GridData data = new GridData(GridData.FILL_VERTICAL);
        stepTable.getControl().setLayoutData(data);

    }

    /**
     * Must not run on the display thread: it waits on syncExec and, if the window stays open,
     * polls once a second until the user closes the shell.
     */
    public final void onFinished(boolean quick)
    {
        // Set before FinishedAction runs, which clears it when the window should close itself.
        this.closing = true;
        // Waits until the window thread has set display.
        while (display == null)
        {
            Thread.yield();
        }

        if (!display.isDisposed())
        {
            // syncExec waits, so closing below already reflects FinishedAction's decision.
            display.syncExec(new FinishedAction(this, quick));

            // If the window is staying open, wait for the user to close it
            if (this.closing)
            {
                while (!isShellDisposed())
                {
                    try
                    {
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            else
            {
                display.syncExec(new CloseCheckAction(this));
            }
        }
    }

    public final void onMessage(String message)
    {
        onOutput(message);
    }

    public final void setTargets(List result)
    {
        // Waits until the jobs view has shown the result.
        this.display.syncExec(new DisplayResultAction(this, result));
    }

    public final void updateJob(BuildJob finishingJob)
    {
        // Posted without waiting, so the build thread is not held up by the display.
        runAsync(new ShowJobAction(this, finishingJob));
    }

    public final void showAnalysis(DotGraph dotBuilder, Image statusImage, ImageMap imageMap)
    {
        // Waits until the display thread has shown the result.
        runSync(new ShowResult(this, statusImage, dotBuilder, imageMap));
    }

    public final void analyseError(BuildJob job, BuildInfo worker, CommandResult output)
    {
        this.jobsList.add(new FailedCommandNode(job, worker, output));
        // Only the first failure switches to the failed jobs view; later ones join the same list
        // that view already shows.
        if (this.jobsList.size() == 1)
        {
            runSync(new ShowFailedJobs(this));
        }
    }

    public final void accept(String message)
    {
        // The label is checked first, since the window may be closed while the build still reports
        // messages.
        super.caption = message;
        if (!this.statusLabel.isDisposed())
        {
            this.runAsync(statusUpdater);
        }
    }

    /**
     * Collect targets from the project, letting the user choose which of
     * them to build.
     *
     * @param project the project to parse the targets from
     */
    public final List pickTargets(Project project)
    {
        // A copy, so the chooser can change the list without changing the project's targets.
        final List targets = new ArrayList(project.getTargets());
        // TreeMap without a comparator keeps the tools in their natural order, so Tool must
        // be Comparable; within a type, targets keep project order.
        final Map targetsByType = new TreeMap();
            for (Iterator iterator = targets.iterator(); iterator.hasNext();)
            {
                Target target = (Target) iterator.next();
                Tool targetType = target.getJob().getTool();
                List typeList = (List) targetsByType.get(targetType);
                if (typeList == null)
                {
                    typeList = new LinkedList();
                    targetsByType.put(targetType, typeList);
                }

                typeList.add(target);
            }
            // Waits for the chooser on the display thread; afterwards the list holds the user's
            // choice, or is empty after Cancel.
            display.syncExec(new TargetSelector(this, targets, targetsByType));

        return targets;
    }

    @Override
    public final String getSubtitle()
    {
        return super.subtitle;
    }

    /**
     * Returns the monospaced output font, null before createContents.
     */
    public final Font getFont()
    {
        return courierFont;
    }

    @Override
    protected final void buildTabs()
    {
        // Tabs appear in creation order: Output, then Activity, Threads, Hosts and Finder for real
        // builds, then Jobs, and the optional Analysis or Failures, Visualisation, Cache and Notes
        // tabs.
        this.getShell().setImages(Images.getBuilderIcons());
        TabItem textTab = new TabItem(tabFolder, SWT.NULL);
        output = new Text(tabFolder,
                SWT.MULTI | SWT.READ_ONLY | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
        output.setBackground(whiteColor);
        output.setForeground(blackColor);
        output.setFont(courierFont);
        outputLogger = new LogFlusher(this);
        textTab.setImage(Images.loadImage("application_xp_terminal.png"));
        textTab.setText("Output");
        textTab.setControl(output);

        // If we're not just analysing
        if (!builder.getOptions().isAnalyse())
        {
            TabItem activityTab = new TabItem(tabFolder, SWT.CENTER | SWT.BORDER);
            activityView =
                    new Timeline(tabFolder, builder.getWorkerPool());
            activityTab.setText("Activity");
            activityTab.setControl(activityView);
            activityTab.setImage(Images.loadImage("lightning.png"));
            final TabItem threadsTab = new TabItem(tabFolder, SWT.NULL);
            threadsView =
                    new JobsView(tabFolder, builder.getWorkerPool());
            threadsTab.setText("Threads");
            threadsTab.setImage(Images.loadImage("group.png"));
            threadsTab.setControl(threadsView.getControl());

            if (!builder.getOptions().isNoDistribute())
            {
                TabItem hostsTab = new TabItem(tabFolder, SWT.NULL);
                hostsTab.setImage(Images.loadImage("computer.png"));
                hostsView = new WorkerTablePanel(builder.getWorkerPool().getFactory(), tabFolder, SWT.FULL_SELECTION | SWT.MULTI);
                hostsTab.setText("Hosts");
                hostsTab.setControl(hostsView.getControl());
                com.alvilia.imogen.builder.panel.BuildListener hostsModelUpdater = new com.alvilia.imogen.builder.panel.BuildListener(this);
                WorkerPool workerPool = builder.getWorkerPool();
                // Without a worker pool the hosts tab is still shown, but no listeners are
                // attached or need removing.
                if (workerPool != null)
                {
                    workerPool.addListener(hostsModelUpdater);
                    RefreshObserver statusUpdater = new RefreshObserver(this);
                    workerPool.getFactory().addObserver(statusUpdater);

                    // Detach the listener when we're disposed
                    getShell().addDisposeListener(new ObserverCleanupListener2(this, workerPool, hostsModelUpdater, statusUpdater));
                }

                // If we have a distributor, show our current status
                Recruiter distributor = builder.getDistributor();
                if (distributor != null)
                {
                    TabItem distributionTab = new TabItem(tabFolder, SWT.NONE);
                    distributionTab.setImage(Images.loadImage("transmit_blue.png"));
                    distributionTab.setText("Finder");

                    distributionTab.setControl(new CoordinatorPanel(tabFolder, this, builder));
                }
            }
            // Created only for real builds; onTabSelected checks it for null.
            refreshTicker = new RedrawTicker(this);
        }

        TabItem jobsTab = new TabItem(tabFolder,  SWT.NULL);
        jobsView = new JobTable(tabFolder, builder);
        jobsTab.setImage(Images.loadImage("cog.png"));
        jobsTab.setText("Jobs");
        jobsTab.setControl(jobsView.getControl());

        // Optional analysis tabs
        if (builder.getOptions().isAnalyse() || builder.getOptions().isAnalyseErrors())
        {
            analysisTab = new TabItem(tabFolder, SWT.CENTER | SWT.BORDER);
            analysisView = new TreeBrowser(builder, tabFolder);
            analysisTab.setImage(Images.loadImage("magnifier.png"));
            // The same tab is titled Analysis when analysing and Failures when only error analysis
            // is on.
            analysisTab.setText(builder.getOptions().isAnalyse() ? "Analysis" : "Failures");
            analysisTab.setControl(analysisView.getControl());
        }

        // If we're trying to visualise the output
        if (this.builder.getOptions().isAnalyse() && DotGraph.isDotAvailable())
        {
            // Needs both analysis mode and an available dot program; otherwise visualisationTab
            // stays null, which ShowResult's tab check allows.
            visualisationTab = new TabItem(tabFolder, SWT.CENTER | SWT.BORDER);
            visualisationView = new GraphView(tabFolder, builder);
            visualisationTab.setImage(Images.loadImage("magnifier.png"));
            visualisationTab.setText("Visualisation");
            visualisationTab.setControl(visualisationView);
        }

        // Display statistics about the cache
        if (builder.getOptions().getCache() != null)
        {
            TabItem cacheTab = new TabItem(tabFolder, SWT.NONE);
            Composite cacheGroup = new Composite(tabFolder, SWT.NONE);
            GridLayout lay = new GridLayout(); 
            lay.numColumns = 3; 
            cacheGroup.setLayout(lay);

            final Label serverLabel = createLabeledText(cacheGroup, "Server");
            final Label modeLabel = createLabeledText(cacheGroup, "Mode");
            final Label statusLabel = createLabeledText(cacheGroup, "Status");
            final Label hitsLabel = createLabeledText(cacheGroup, "Hits");
            final Label missesLabel = createLabeledText(cacheGroup, "Misses");
            final Label receivedLabel = createLabeledText(cacheGroup, "Files Received");
            final Label sentLabel = createLabeledText(cacheGroup, "Files Sent");

            // Show the operating modes of the cache
            final XmlLineList modes = new XmlLineList();
            if (builder.getOptions().isFillCache()) modes.add("Fill");
            if (builder.getOptions().isCacheReadOnly()) modes.add("Read Only");
            if (builder.getOptions().isCheckCache()) modes.add("Check");

            // For example, fill and check modes give "Fill, Check"; no modes give "Normal".
            if (modes.isEmpty())
            {
                modeLabel.setText("Normal");
            }
            else
            {
                modeLabel.setText(modes.join(", "));
            }

            // Set up an observer to watch the internal stats change
            RemoteCache server = RemoteCache.getInstance();
            ModelObserver statusUpdate = new StatusLabelUpdater2(this, serverLabel, statusLabel, hitsLabel, missesLabel, receivedLabel, sentLabel);
            // One observer watches both the server and the global stats; the dispose listener is
            // given the server and observer for removal.
            server.addObserver(statusUpdate);
            BuildStatistics.instance.addObserver(statusUpdate);
            cacheGroup.addDisposeListener(new ObserverUnregisterListener(this, statusUpdate));
            // Called once directly, so the labels are filled before the first change notification.
            statusUpdate.update(null, null);

            cacheTab.setImage(Images.loadImage("server_lightning.png"));
            cacheTab.setText("Cache");
            cacheTab.setControl(cacheGroup);
        }

        // Embed some build notes
        if (buildNotesUrl != null)
        {
            TabItem notesTab = new TabItem(tabFolder, SWT.NONE);
            Browser browser = new Browser(tabFolder, SWT.CENTER | SWT.BORDER);
            // The address is the notes URL, a slash, the build name and " Build Notes", e.g. build
            // name Nightly gives ".../Nightly Build Notes".
            browser.setUrl(buildNotesUrl + "/" + buildName + " Build Notes");
            notesTab.setText("Notes");
            notesTab.setImage(Images.loadImage("information.png"));
            notesTab.setControl(browser);
        }
    }

    /**
     * Runs a {@link RefreshTask} on the display thread unless the display has gone.
     */
    static void refreshDisplay(BuildProgressWindow window)
    {
        // Skipped once the display is disposed, since SWT rejects asyncExec on a disposed display.
        if (!window.display.isDisposed())
        {
            window.display.asyncExec(new RefreshTask(window));
        }
    }
}
