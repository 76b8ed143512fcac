package com.alvilia.imogen.builder.dependencies;

import com.alvilia.util.Formats;
import com.alvilia.collect.RunnableObserver;
import com.alvilia.util.XmlLineList;
import com.alvilia.imogen.TargetTypedItem;
import com.alvilia.imogen.MessageSink;
import com.alvilia.imogen.NamedCollection;
import com.alvilia.imogen.OutputFile;
import com.alvilia.imogen.Project;
import com.alvilia.imogen.Rule;
import com.alvilia.imogen.SourceFile;
import com.alvilia.imogen.Target;
import com.alvilia.imogen.Tool;
import com.alvilia.imogen.builder.BuildListener;
import com.alvilia.imogen.builder.BuildStats;
import com.alvilia.imogen.builder.Builder;
import com.alvilia.imogen.builder.ServerConnection;
import com.alvilia.imogen.builder.builtin.TtyBuffer;
import com.alvilia.imogen.builder.dependencies.activity.ActivityView;
import com.alvilia.imogen.builder.browser.ObjectTreeViewer;
import com.alvilia.imogen.builder.graph.DotGraphBuilder;
import com.alvilia.imogen.builder.graph.GraphComposite;
import com.alvilia.imogen.builder.graph.ImageMap;
import com.alvilia.imogen.builder.dependencies.menu.JobGroupMenu;
import com.alvilia.imogen.builder.dependencies.menu.NamedCollectionMenu;
import com.alvilia.imogen.builder.menu.OpenDefinitionMenu;
import com.alvilia.imogen.builder.dependencies.menu.OutputFileMenu;
import com.alvilia.imogen.builder.dependencies.menu.RuleMenu;
import com.alvilia.imogen.builder.dependencies.menu.SourceFileMenu;
import com.alvilia.imogen.builder.dependencies.menu.ToolMenu;
import com.alvilia.imogen.builder.dependencies.menu.WorkerGroupMenu;
import com.alvilia.imogen.builder.dependencies.menu.WorkerMenu;
import com.alvilia.imogen.builder.jobs.Job;
import com.alvilia.imogen.builder.jobs.JobGroup;
import com.alvilia.imogen.builder.jobs.JobList;
import com.alvilia.imogen.builder.slaves.HostRegistry;
import com.alvilia.imogen.builder.slaves.Worker;
import com.alvilia.imogen.builder.slaves.WorkerFinder;
import com.alvilia.imogen.builder.slaves.WorkerGroup;
import com.alvilia.imogen.builder.slaves.WorkerPool;
import com.alvilia.imogen.ui.ContextMenuListener;
import com.alvilia.imogen.ui.Images;
import com.alvilia.imogen.ui.RedrawScheduler;
import com.alvilia.imogen.ui.TabbedPanel;
import com.alvilia.imogen.ui.contextmenu.ContributorRegistry;
import com.alvilia.imogen.ui.widgets.MemoryControl;
import com.alvilia.imogen.utils.BugReporter;
import com.alvilia.imogen.utils.Callback;
import com.alvilia.imogen.utils.Platform;
import com.alvilia.imogen.utils.SafeThread;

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
public final class BuildProgressWindow extends TabbedPanel implements BuildListener, MessageSink, Callback
{
    /**
     * Fields without private are read by the Runnable and listener classes in this package, which
     * receive this window as owner.
     */
    Builder builder;
    Text output;
    private JobStatusView threadsView;
    private ActivityView activityView;
    Button cancelButton;
    Color whiteColor;
    Color blackColor;
    private LogBuffer outputLogger;
    private String buildName;
    Button closeWhenFinishedButton;
    /**
     * Set by closeWindow and cleared by FinishedAction when the window should close itself instead
     * of waiting for the user.
     */
    boolean closing;
    private String buildNotesUrl;
    TabItem analysisTab;
    TabItem visualisationTab;
    ObjectTreeViewer analysisView;
    GraphComposite visualisationView;
    /**
     * Stays null when only analysing.
     */
    List jobsList;
    WorkersPanel hostsView;
    private BuildPanel hostsPanel;
    Font courierFont;
    JobsPanel jobsView;
    /**
     * Created with no permits; createContents releases one, which lets the constructor return.
     */
    private Semaphore windowReady;
    private Label statusLabel2;
    /**
     * Registers context menus and this window as a build listener, starts the window thread and
     * blocks until the contents exist, so callers can use the widgets once this returns.
     */
    public BuildProgressWindow(Builder builder, String projectPath, String buildName, String buildNotesUrl)
    {
        super(projectPath, "Progress", "Activity");

        // Register parts of the builder for context menus
        ContributorRegistry.register(TargetTypedItem.class,      new OpenDefinitionMenu(builder));
        ContributorRegistry.register(Rule.class,            new RuleMenu(builder));
        ContributorRegistry.register(SourceFile.class,      new SourceFileMenu(builder.getWorkspace()));
        ContributorRegistry.register(OutputFile.class,      new OutputFileMenu(builder.getWorkspace()));
        ContributorRegistry.register(Tool.class,            new ToolMenu(builder));
        ContributorRegistry.register(NamedCollection.class, new NamedCollectionMenu(builder));
        ContributorRegistry.register(JobGroup.class,        new JobGroupMenu(builder));
        ContributorRegistry.register(Worker.class,          new WorkerMenu(builder));
        ContributorRegistry.register(WorkerGroup.class,     new WorkerGroupMenu(builder));

        this.builder = builder;
        this.title = projectPath;
        this.buildName = buildName;
        this.buildNotesUrl = buildNotesUrl;

        // Failed jobs are only collected when not just analysing
        if (!builder.getOptions().isAnalyse())
        {
            this.jobsList = new LinkedList();
        }

        // Register as a build listener
        builder.addListener(this);

        // Must exist before the thread starts, since createContents on that thread releases it.
        windowReady = new Semaphore(0);
        try
        {
            Thread messages = new SafeThread(this);
            messages.setName("Window Messages");
            messages.setPriority(Thread.NORM_PRIORITY + 1);
            messages.start();

            // The sleep only delays; acquire alone is what waits for the contents.
            Thread.sleep(1000);

            // Wait until the window has been created
            windowReady.acquire();
        }
        catch (InterruptedException e)
        {
            // If interrupted, the constructor returns without waiting further, so the window
            // contents may not exist yet.
            e.printStackTrace();
        }
    }

    public final void onOutput(String output)
    {
        // outputLogger is created in buildTabs, so output arriving before then is discarded.
        if (this.outputLogger != null)
        {
          outputLogger.append2(output);
          runAsync(outputLogger);
        }
    }

    @Override
    public final void updateMemoryGauge()
    {
        super.updateMemoryGauge();
        // statusLabel2 is created in buildTab and is null before then.
        this.statusLabel2.setText("Elapsed Time: " + Formats.shortDuration(this.builder.getElapsedTime()));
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
            BugReporter.report(e);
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

        // Handle window closing by the user
        getShell().addDisposeListener(new ClosePanelDisposeListener(this));
        // Released only after the contents and the dispose listener exist; this unblocks the
        // constructor.
        windowReady.release();
        return panel;
    }

    /**
     * Generate standard controls for the window
     */
    @Override
    protected final void buildTab(Composite bottomComposite)
    {
        // Create the six columns
        bottomComposite.setLayout(new GridLayout(6, false));

        // Checked by default, so a finished build closes the window unless the user unchecks it.
        closeWhenFinishedButton = new Button(bottomComposite, SWT.CHECK | SWT.LEFT);
        closeWhenFinishedButton.setText("Close When Finished");
        closeWhenFinishedButton.setSelection(true);
        closeWhenFinishedButton.addSelectionListener(new CancelSelectionListener(this));

        memoryGauge = createTextField(bottomComposite, "Memory Used");
        // Separation
        new Label(bottomComposite, SWT.SEPARATOR | SWT.VERTICAL);
        new MemoryControl(bottomComposite);

        // Create a label for the status and fill up the remaining space
        statusLabel2 = new Label(bottomComposite, SWT.CENTER);
        // The status label takes all spare width, leaving the cancel button at its 80-pixel hint.
        statusLabel2.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        cancelButton = new Button(bottomComposite, SWT.FLAT);
        GridData gdata = new GridData();
        gdata.widthHint = 80;
        cancelButton.setLayoutData(gdata);
        cancelButton.setText("Cancel");
        cancelButton.addSelectionListener(new StartStopSelectionListener(this));

        // When only analysing there is nothing to cancel
        if (builder.getOptions().isAnalyse())
        {
            closeWhenFinishedButton.setEnabled(false);
            cancelButton.setText("Close");
        }
    }

    @Override
    protected final void onTabSelected(TabItem item)
    {
        // The tab text also becomes the description returned by getDescription.
        final String selectedTabName = item.getText();
        this.description = selectedTabName;
        // redrawScheduler is created only when not analysing, so in analysis mode a tab change
        // only updates the description.
        if (redrawScheduler != null)
        {
            if (selectedTabName.equals("Activity"))
            {
                // Activity and Threads use frequency 25, other tabs 2; Activity also refreshes at
                // once so it is current when shown.
                redrawScheduler.setFrequency(25);
                redrawScheduler.setRedrawControl(this.activityView);
                this.activityView.refresh();
            }
            else if (selectedTabName.equals("Threads"))
            {
                redrawScheduler.setFrequency(25);
                redrawScheduler.setUpdatable(this.threadsView);
            }
            else if (selectedTabName.equals("Hosts"))
            {
                redrawScheduler.setFrequency(2);
                redrawScheduler.setUpdatable(this.hostsView);
            }
            else
            {
                redrawScheduler.setFrequency(2);
                // Other tabs clear the redraw target, so nothing is redrawn on schedule.
                redrawScheduler.setRedrawControl((Control) null);
            }
        }
    }

    @Override
    protected final boolean showSecondGroup()
    {
        return true;
    }

    @Override
    protected final void buildSecondGroup(Group jobGroup)
    {
        this.hostsPanel = new BuildPanel(jobGroup, builder.getTasks(), SWT.FULL_SELECTION | SWT.BORDER);
        GridData data = new GridData(GridData.FILL_VERTICAL);
        hostsPanel.getControl().setLayoutData(data);

    }

    /**
     * Must not run on the display thread: it waits on syncExec and, if the window stays open,
     * polls once a second until the user closes the shell.
     */
    public final void closeWindow(boolean quick)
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

    public final void showResult(JobList result)
    {
        // Waits until the jobs view has shown the result.
        this.display.syncExec(new DisplayResultAction(this, result));
    }

    public final void jobFinished(Job finishingJob)
    {
        // Posted without waiting, so the build thread is not held up by the display.
        runAsync(new ShowJobAction(this, finishingJob));
    }

    public final void analysisComplete(DotGraphBuilder dotBuilder, Image statusImage, ImageMap imageMap)
    {
        // Waits until the display thread has shown the result.
        runSync(new ShowResult(this, statusImage, dotBuilder, imageMap));
    }

    public final void jobFailed(Job job, Worker worker, TtyBuffer output)
    {
        this.jobsList.add(new BrowsableResult(job, worker, output));
        // Only the first failure switches to the failed jobs view; later ones join the same list
        // that view already shows.
        if (this.jobsList.size() == 1)
        {
            runSync(new ShowFailedJobs(this));
        }
    }

    @Override
    public final void accept(String message)
    {
        // The label is checked first, since the window may be closed while the build still reports
        // messages.
        super.message = message;
        if (!this.statusLabel.isDisposed())
        {
            this.runAsync(labelUpdater);
        }
    }

    /**
     * Collect targets from the project, letting the user choose which of
     * them to build.
     *
     * @param project the project to parse the targets from
     */
    public final List collectTargets(Project project)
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
            // choice, or is empty after a 256 result.
            display.syncExec(new TargetChooser(this, targets, targetsByType));

        return targets;
    }

    @Override
    public final String getDescription()
    {
        return super.description;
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
        final BuildProgressWindow buildProgressWindow = this;
        TabItem textTab = new TabItem(buildProgressWindow.tabFolder, SWT.NULL);
        buildProgressWindow.output = new Text(buildProgressWindow.tabFolder,
                SWT.MULTI | SWT.READ_ONLY | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
        buildProgressWindow.output.setBackground(buildProgressWindow.whiteColor);
        buildProgressWindow.output.setForeground(buildProgressWindow.blackColor);
        buildProgressWindow.output.setFont(buildProgressWindow.courierFont);
        buildProgressWindow.outputLogger = new LogBuffer(buildProgressWindow);
        textTab.setImage(Images.loadImage("application_xp_terminal.png"));
        textTab.setText("Output");
        textTab.setControl(buildProgressWindow.output);

        // If we're not just analysing
        if (!builder.getOptions().isAnalyse())
        {
            final BuildProgressWindow buildProgressWindow2 = this;
            TabItem activityTab = new TabItem(buildProgressWindow2.tabFolder, SWT.CENTER | SWT.BORDER);
            buildProgressWindow2.activityView =
                    new ActivityView(buildProgressWindow2.tabFolder, buildProgressWindow2.builder.getWorkerPool());
            activityTab.setText("Activity");
            activityTab.setControl(buildProgressWindow2.activityView);
            activityTab.setImage(Images.loadImage("lightning.png"));
            final BuildProgressWindow buildProgressWindow3 = this;
            final TabItem threadsTab = new TabItem(buildProgressWindow3.tabFolder, SWT.NULL);
            buildProgressWindow3.threadsView =
                    new JobStatusView(buildProgressWindow3.tabFolder, buildProgressWindow3.builder.getWorkerPool());
            new ContextMenuListener(buildProgressWindow3.threadsView);
            threadsTab.setText("Threads");
            threadsTab.setImage(Images.loadImage("group.png"));
            threadsTab.setControl(buildProgressWindow3.threadsView.getControl());

            if (!builder.getOptions().isNoDistribute())
            {
                final BuildProgressWindow buildProgressWindow4 = this;
                TabItem hostsTab = new TabItem(buildProgressWindow4.tabFolder, SWT.NULL);
                hostsTab.setImage(Images.loadImage("computer.png"));
                buildProgressWindow4.hostsView = new WorkersPanel(buildProgressWindow4.tabFolder, SWT.FULL_SELECTION | SWT.MULTI);
                new ContextMenuListener(buildProgressWindow4.hostsView);
                hostsTab.setText("Hosts");
                hostsTab.setControl(buildProgressWindow4.hostsView.getControl());
                JobModelListener hostsModelUpdater = new JobModelListener(buildProgressWindow4);
                WorkerPool workerPool = buildProgressWindow4.builder.getWorkerPool();
                // Without a worker pool the hosts tab is still shown, but no listeners are
                // attached or need removing.
                if (workerPool != null)
                {
                    workerPool.addListener(hostsModelUpdater);
                    ModelUpdateObserver statusUpdater = new ModelUpdateObserver(buildProgressWindow4);
                    HostRegistry.getInstance().addObserver(statusUpdater);

                    // Detach the listener when we're disposed
                    buildProgressWindow4.getShell().addDisposeListener(new ObserverCleanupListener(buildProgressWindow4, workerPool, hostsModelUpdater, statusUpdater));
                }

                // If we have a distributor, show our current status
                final BuildProgressWindow buildProgressWindow5 = this;
                WorkerFinder distributor = buildProgressWindow5.builder.getDistributor();
                if (distributor != null)
                {
                    TabItem distributionTab = new TabItem(buildProgressWindow5.tabFolder, SWT.NONE);
                    distributionTab.setImage(Images.loadImage("transmit_blue.png"));
                    distributionTab.setText("Finder");

                    distributionTab.setControl(new TeamStatusPanel(buildProgressWindow5.tabFolder, buildProgressWindow5, buildProgressWindow5.builder));
                }
            }
            // Created only for real builds; onTabSelected checks it for null.
            buildProgressWindow.redrawScheduler = new RedrawScheduler(buildProgressWindow);
        }

        final BuildProgressWindow buildProgressWindow6 = this;
        TabItem jobsTab = new TabItem(buildProgressWindow6.tabFolder,  SWT.NULL);
        buildProgressWindow6.jobsView = new JobsPanel(buildProgressWindow6.tabFolder, buildProgressWindow6.builder);
        jobsTab.setImage(Images.loadImage("cog.png"));
        jobsTab.setText("Jobs");
        jobsTab.setControl(buildProgressWindow6.jobsView.getControl());

        // Optional analysis tabs
        if (builder.getOptions().isAnalyse() || builder.getOptions().isAnalyseErrors())
        {
            final BuildProgressWindow buildProgressWindow7 = this;
            buildProgressWindow7.analysisTab = new TabItem(buildProgressWindow7.tabFolder, SWT.CENTER | SWT.BORDER);
            buildProgressWindow7.analysisView = new ObjectTreeViewer(buildProgressWindow7.builder, buildProgressWindow7.tabFolder);
            buildProgressWindow7.analysisTab.setImage(Images.loadImage("magnifier.png"));
            // The same tab is titled Analysis when analysing and Failures when only error analysis
            // is on.
            buildProgressWindow7.analysisTab.setText(buildProgressWindow7.builder.getOptions().isAnalyse() ? "Analysis" : "Failures");
            buildProgressWindow7.analysisTab.setControl(buildProgressWindow7.analysisView.getControl());
        }

        // If we're trying to visualise the output
        if (this.builder.getOptions().isAnalyse() && DotGraphBuilder.isDotAvailable())
        {
            // Needs both analysis mode and an available dot program; otherwise visualisationTab
            // stays null, which ShowResult's tab check allows.
            final BuildProgressWindow buildProgressWindow8 = this;
            buildProgressWindow8.visualisationTab = new TabItem(buildProgressWindow8.tabFolder, SWT.CENTER | SWT.BORDER);
            buildProgressWindow8.visualisationView = new GraphComposite(buildProgressWindow8.tabFolder, buildProgressWindow8.builder);
            buildProgressWindow8.visualisationTab.setImage(Images.loadImage("magnifier.png"));
            buildProgressWindow8.visualisationTab.setText("Visualisation");
            buildProgressWindow8.visualisationTab.setControl(buildProgressWindow8.visualisationView);
        }

        // Display statistics about the cache
        if (builder.getCurrentJob() != null)
        {
            final BuildProgressWindow buildProgressWindow9 = this;
            TabItem cacheTab = new TabItem(buildProgressWindow9.tabFolder, SWT.NONE);
            Composite cacheGroup = new Composite(buildProgressWindow9.tabFolder, SWT.NONE);
            GridLayout lay = new GridLayout(); 
            lay.numColumns = 3; 
            cacheGroup.setLayout(lay);

            final Label serverLabel = createInfoRow(cacheGroup, "Server");
            final Label modeLabel = createInfoRow(cacheGroup, "Mode");
            final Label statusLabel = createInfoRow(cacheGroup, "Status");
            final Label hitsLabel = createInfoRow(cacheGroup, "Hits");
            final Label missesLabel = createInfoRow(cacheGroup, "Misses");
            final Label receivedLabel = createInfoRow(cacheGroup, "Files Received");
            final Label sentLabel = createInfoRow(cacheGroup, "Files Sent");

            // Show the operating modes of the cache
            final XmlLineList modes = new XmlLineList();
            if (buildProgressWindow9.builder.getOptions().isFillCache()) modes.add("Fill");
            if (buildProgressWindow9.builder.getOptions().isCacheReadOnly()) modes.add("Read Only");
            if (buildProgressWindow9.builder.getOptions().isCheckCache()) modes.add("Check");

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
            ServerConnection server = buildProgressWindow9.builder.getCurrentJob();
            RunnableObserver statusUpdate = new StatusLabelUpdater2(buildProgressWindow9, serverLabel, server, statusLabel, hitsLabel, missesLabel, receivedLabel, sentLabel);
            // One observer watches both the server and the global stats; the dispose listener is
            // given the server and observer for removal.
            server.addObserver(statusUpdate);
            BuildStats.INSTANCE.addObserver(statusUpdate);
            cacheGroup.addDisposeListener(new ObserverRemoveListener(buildProgressWindow9, server, statusUpdate));
            // Called once directly, so the labels are filled before the first change notification.
            statusUpdate.update(null, null);

            cacheTab.setImage(Images.loadImage("server_lightning.png"));
            cacheTab.setText("Cache");
            cacheTab.setControl(cacheGroup);
        }

        // Embed some build notes
        if (buildNotesUrl != null)
        {
            final BuildProgressWindow buildProgressWindow10 = this;
            TabItem notesTab = new TabItem(buildProgressWindow10.tabFolder, SWT.NONE);
            Browser browser = new Browser(buildProgressWindow10.tabFolder, SWT.CENTER | SWT.BORDER);
            // The address is the notes URL, a slash, the build name and " Build Notes", e.g. build
            // name Nightly gives ".../Nightly Build Notes".
            browser.setUrl(buildProgressWindow10.buildNotesUrl + "/" + buildProgressWindow10.buildName + " Build Notes");
            notesTab.setText("Notes");
            notesTab.setImage(Images.loadImage("information.png"));
            notesTab.setControl(browser);
        }
    }

    /**
     * Runs a {@link ViewRefreshRunnable} on the display thread unless the display has gone.
     */
    static void scheduleUpdate(BuildProgressWindow window)
    {
        // Skipped once the display is disposed, since SWT rejects asyncExec on a disposed display.
        if (!window.display.isDisposed())
        {
            window.display.asyncExec(new ViewRefreshRunnable(window));
        }
    }
}
