package com.alvilia.imogen.builder.panel;

import com.alvilia.imogen.Browsable;
import com.alvilia.imogen.Locatable;
import com.alvilia.imogen.NamedEntry;
import com.alvilia.imogen.NodeCollection;
import com.alvilia.imogen.Options2;
import com.alvilia.imogen.ReferenceHolder;
import com.alvilia.imogen.Project;
import com.alvilia.imogen.builder.BuildRunner;
import com.alvilia.imogen.builder.BuildStatistics;
import com.alvilia.imogen.builder.RemoteCache;
import com.alvilia.imogen.builder.analysis.TreeBrowser;
import com.alvilia.imogen.builder.command.CommandResult;
import com.alvilia.imogen.builder.graph.DotGraph;
import com.alvilia.imogen.builder.graph.GraphView;
import com.alvilia.imogen.builder.graph.ImageMap;
import com.alvilia.imogen.builder.job2.BuildJob;
import com.alvilia.imogen.builder.job2.Job;
import com.alvilia.imogen.builder.menu.BrowseMenu;
import com.alvilia.imogen.builder.menu.FilterMenuContributor;
import com.alvilia.imogen.builder.menu.JobMenu;
import com.alvilia.imogen.builder.menu.KickMenuContributor;
import com.alvilia.imogen.builder.menu.OpenFileMenu;
import com.alvilia.imogen.builder.menu.OpenFolderMenu;
import com.alvilia.imogen.builder.menu.ReScanReferencesMenu;
import com.alvilia.imogen.builder.menu.RefreshChecksumsMenu;
import com.alvilia.imogen.builder.menu.SlaveMenu;
import com.alvilia.imogen.builder.remote.BuildInfo;
import com.alvilia.imogen.builder.remote.WorkerInfo;
import com.alvilia.imogen.builder.remote.WorkerPool;
import com.alvilia.imogen.ui.AbstractPageView;
import com.alvilia.imogen.ui.Images;
import com.alvilia.imogen.ui.menu.ActionRegistry;
import com.alvilia.util.ModelObserver;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

/**
 * The build's main window: the build output, the workers and build steps, the hosts and the
 * coordinators found, the jobs, the analysis and the cache status, each on its own tab. It is
 * created and opened on the UI thread; the build thread reports to it through the methods below,
 * which hand their work to the display thread.
 */
public final class BuildProgressWindow extends AbstractPageView implements com.alvilia.imogen.builder.BuildListener
{
    BuildRunner buildManager;
    Text text;
    Color background;
    Color foreground;
    private Font font;
    /**
     * Owned copies of the logo and the cancel icon; ViewDisposeListener frees them with the
     * window.
     */
    Image leftImage;
    Image rightImage;
    /**
     * The busy cursor shown until the first job starts.
     */
    Cursor awaitStart;
    Button closeWhenFinished;
    Button cancelButton;
    JobsView jobsView;
    JobTable jobTable;
    private StepTable stepTable;
    private WorkerTablePanel hostsView;
    TabItem analysisTab;
    TreeBrowser analysisView;
    TabItem visualisationTab;
    GraphView visualisationView;
    private LogFlusher logFlusher;
    private final String buildName;
    private final String wikiUrl;
    /**
     * Failed jobs, as FailedCommandNode, shown in the analysis tab.
     */
    private final List failures;
    /**
     * Released once createContents has built the window.
     */
    private final Semaphore ready;
    /**
     * Set while onFinished waits; cleared when the window is to close by itself.
     */
    volatile boolean closing;

    public BuildProgressWindow(BuildRunner buildManager, String title, String buildName, String wikiUrl)
    {
        super(title, "Progress", "Activity");
        this.buildManager = buildManager;
        this.buildName = buildName;
        this.wikiUrl = wikiUrl;
        this.failures = new LinkedList();
        this.ready = new Semaphore(0);

        // Register parts of the builder for context menus
        ActionRegistry.register(Browsable.class,       new BrowseMenu(buildManager));
        ActionRegistry.register(NodeCollection.class,  new FilterMenuContributor(buildManager));
        ActionRegistry.register(Job.class,             new JobMenu(buildManager));
        ActionRegistry.register(BuildInfo.class,       new SlaveMenu(buildManager));
        ActionRegistry.register(WorkerInfo.class,      new KickMenuContributor(buildManager));
        ActionRegistry.register(NamedEntry.class,      new OpenFileMenu(buildManager.getContext()));
        ActionRegistry.register(Locatable.class,       new OpenFolderMenu(buildManager.getContext()));
        ActionRegistry.register(Options2.class,        new RefreshChecksumsMenu(buildManager));
        ActionRegistry.register(ReferenceHolder.class, new ReScanReferencesMenu(buildManager));

        // Register as a build listener
        buildManager.addListener(this);
    }

    /**
     * Creates the colours and the font the contents use, then the contents, and signals that the
     * window is ready.
     */
    @Override
    protected final Composite createContents(Composite parent)
    {
        this.background = new Color(parent.getDisplay(), 255, 255, 255);
        this.foreground = new Color(parent.getDisplay(), 0, 0, 0);
        this.font = new Font(parent.getDisplay(), "Courier New", 9, SWT.NORMAL);
        this.leftImage = new Image(parent.getDisplay(), Images.loadImage("logo32.png"), SWT.IMAGE_COPY);
        this.rightImage = new Image(parent.getDisplay(), Images.loadImage("cross.png"), SWT.IMAGE_COPY);
        this.awaitStart = new Cursor(parent.getDisplay(), SWT.CURSOR_APPSTARTING);

        Composite page = super.createContents(parent);

        getShell().setImages(Images.getBuilderIcons());
        getShell().setCursor(awaitStart);
        // Handle the window being closed by the user
        getShell().addDisposeListener(new ViewDisposeListener(this));
        ready.release();
        return page;
    }

    @Override
    protected final void buildTabs()
    {
        TabItem textTab = new TabItem(tabFolder, SWT.NULL);
        text = new Text(tabFolder, SWT.MULTI | SWT.READ_ONLY | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
        text.setBackground(background);
        text.setForeground(foreground);
        text.setFont(font);
        logFlusher = new LogFlusher(this);
        textTab.setImage(Images.loadImage("application_xp_terminal.png"));
        textTab.setText("Output");
        textTab.setControl(text);

        // If we're not just analysing
        if (!buildManager.getOptions().isAnalyse())
        {
            WorkerPool pool = buildManager.getWorkerPool();
            TabItem workersTab = new TabItem(tabFolder, SWT.NULL);
            jobsView = new JobsView(tabFolder, pool);
            workersTab.setText("Workers");
            workersTab.setImage(Images.loadImage("group.png"));
            workersTab.setControl(jobsView.getControl());
            // Without a worker pool the tab is still shown, but nothing is attached or detached.
            if (pool != null)
            {
                BuildListener poolListener = new BuildListener(this);
                RefreshObserver hostObserver = new RefreshObserver(this);
                pool.addListener(poolListener);
                pool.getFactory().addObserver(hostObserver);
                getShell().addDisposeListener(new ObserverCleanupListener2(this, pool, poolListener, hostObserver));
            }

            TabItem stepsTab = new TabItem(tabFolder, SWT.NULL);
            stepTable = new StepTable(tabFolder, buildManager.getJobList(), SWT.FULL_SELECTION);
            stepsTab.setText("Steps");
            stepsTab.setImage(Images.loadImage("lightning.png"));
            stepsTab.setControl(stepTable.getControl());

            if (!buildManager.getOptions().isNoDistribute() && pool != null)
            {
                TabItem hostsTab = new TabItem(tabFolder, SWT.NULL);
                hostsView = new WorkerTablePanel(pool.getFactory(), tabFolder, SWT.FULL_SELECTION | SWT.MULTI);
                hostsView.setInput(pool.getFactory());
                hostsTab.setText("Hosts");
                hostsTab.setImage(Images.loadImage("computer.png"));
                hostsTab.setControl(hostsView.getControl());

                // With a distributor, show the coordinators it talks to
                if (buildManager.getDistributor() != null)
                {
                    TabItem finderTab = new TabItem(tabFolder, SWT.NONE);
                    finderTab.setImage(Images.loadImage("transmit_blue.png"));
                    finderTab.setText("Finder");
                    finderTab.setControl(new CoordinatorPanel(tabFolder, this, buildManager));
                }
            }
        }

        TabItem jobsTab = new TabItem(tabFolder, SWT.NULL);
        jobTable = new JobTable(tabFolder, buildManager);
        jobsTab.setImage(Images.loadImage("cog.png"));
        jobsTab.setText("Jobs");
        jobsTab.setControl(jobTable.getControl());

        // Optional analysis tabs
        if (buildManager.getOptions().isAnalyse() || buildManager.getOptions().isAnalyseErrors())
        {
            analysisTab = new TabItem(tabFolder, SWT.NULL);
            analysisView = new TreeBrowser(buildManager, tabFolder);
            analysisTab.setImage(Images.loadImage("magnifier.png"));
            // Titled Analysis when analysing and Failures when only errors are analysed.
            analysisTab.setText(buildManager.getOptions().isAnalyse() ? "Analysis" : "Failures");
            analysisTab.setControl(analysisView.getControl());
        }
        if (buildManager.getOptions().isAnalyse() && DotGraph.isDotAvailable())
        {
            visualisationTab = new TabItem(tabFolder, SWT.NULL);
            visualisationView = new GraphView(tabFolder, buildManager);
            visualisationTab.setImage(Images.loadImage("chart_organisation.png"));
            visualisationTab.setText("Visualisation");
            visualisationTab.setControl(visualisationView);
        }

        // Statistics about the cache, when one is used
        if (buildManager.getOptions().getCache() != null)
        {
            TabItem cacheTab = new TabItem(tabFolder, SWT.NONE);
            Composite cacheGroup = new Composite(tabFolder, SWT.NONE);
            GridLayout layout = new GridLayout();
            layout.numColumns = 3;
            cacheGroup.setLayout(layout);
            Label addressLabel = createLabeledText(cacheGroup, "Server");
            Label statusLabel = createLabeledText(cacheGroup, "Status");
            Label passedLabel = createLabeledText(cacheGroup, "Passed");
            Label failedLabel = createLabeledText(cacheGroup, "Failed");
            Label skippedLabel = createLabeledText(cacheGroup, "Skipped");
            Label startedLabel = createLabeledText(cacheGroup, "Started");
            ModelObserver cacheUpdater = new StatusLabelUpdater2(this, addressLabel, statusLabel, passedLabel,
                failedLabel, skippedLabel, startedLabel);
            RemoteCache.getInstance().addObserver(cacheUpdater);
            BuildStatistics.instance.addObserver(cacheUpdater);
            cacheGroup.addDisposeListener(new ObserverUnregisterListener(this, cacheUpdater));
            // Filled once now, before the first change notification.
            cacheUpdater.run();
            cacheTab.setImage(Images.loadImage("server_lightning.png"));
            cacheTab.setText("Cache");
            cacheTab.setControl(cacheGroup);
        }

        // Embed the build notes from the wiki: the address is the wiki, a slash, the build name and
        // " Build Notes".
        if (wikiUrl != null)
        {
            TabItem notesTab = new TabItem(tabFolder, SWT.NONE);
            Browser browser = new Browser(tabFolder, SWT.BORDER);
            browser.setUrl(wikiUrl + "/" + buildName + " Build Notes");
            notesTab.setText("Notes");
            notesTab.setImage(Images.loadImage("information.png"));
            notesTab.setControl(browser);
        }

        refreshTicker = new com.alvilia.imogen.ui.RedrawTicker(this);
    }

    /**
     * The hosts table is redrawn on a timer while its tab is shown.
     */
    @Override
    protected final void onTabSelected(TabItem tabItem)
    {
        this.subtitle = tabItem.getText();
        if (refreshTicker != null)
        {
            if (hostsView != null && tabItem.getControl() == hostsView.getControl())
            {
                refreshTicker.setFramesPerSecond(2);
                refreshTicker.setDrawable(hostsView);
            }
            else
            {
                refreshTicker.setFramesPerSecond(1);
                refreshTicker.setControl(null);
            }
        }
    }

    /**
     * The row below the tabs: the logo, "Close When Finished", the memory gauge and the cancel
     * button.
     */
    @Override
    protected final void buildContent(Composite content)
    {
        content.setLayout(new GridLayout(4, false));
        new Label(content, SWT.NONE).setImage(leftImage);

        closeWhenFinished = new Button(content, SWT.CHECK | SWT.LEFT);
        closeWhenFinished.setText("Close When Finished");
        closeWhenFinished.setSelection(!buildManager.getOptions().getKeepWindowOpen());
        closeWhenFinished.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        closeWhenFinished.addSelectionListener(new StopButtonListener(this));

        memoryGauge = createMemoryGauge(content, "Memory Used");

        cancelButton = new Button(content, SWT.FLAT);
        GridData buttonData = new GridData();
        buttonData.widthHint = 80;
        cancelButton.setLayoutData(buttonData);
        cancelButton.setImage(rightImage);
        cancelButton.setText(closeWhenFinished.getSelection() ? "Cancel" : "Stop");
        cancelButton.addSelectionListener(new CancelListener(this));

        // When only analysing there is nothing to cancel
        if (buildManager.getOptions().isAnalyse())
        {
            closeWhenFinished.setEnabled(false);
            cancelButton.setText("Close");
        }
    }

    /**
     * Blocks the calling thread until createContents has built the window.
     */
    public final void waitUntilReady()
    {
        ready.acquireUninterruptibly();
        ready.release();
    }

    public final void setVisible(boolean visible)
    {
        if (getShell() != null)
        {
            getShell().setVisible(visible);
        }
    }

    /**
     * The shell that confirmation dialogs of the build are parented to.
     */
    public final Shell getMatchContext()
    {
        return getShell();
    }

    /**
     * Returns the monospaced output font, null before createContents.
     */
    public final Font getFont()
    {
        return font;
    }

    /**
     * Appends a line of build output to the Output tab.
     */
    public final void onOutput(String message)
    {
        // The flusher is created in buildTabs, so output arriving before then is dropped.
        if (logFlusher != null)
        {
            logFlusher.addLine(message);
            runAsync(logFlusher);
        }
    }

    /**
     * A status from the build goes to the status line.
     */
    public final void onError(String status)
    {
        onStatus(status);
    }

    /**
     * A new total restarts the progress bar.
     */
    public final void onStart(int total)
    {
        onTotal(total);
    }

    /**
     * Shows a failed build's result in the output and the status line.
     */
    public final void onResult(CommandResult result)
    {
        onOutput(result.toString());
        onMessage("Failed: " + result.toString());
    }

    /**
     * Called by the build thread when a job changes state; the job's row is updated on the display
     * thread, and the start cursor goes once a job has started.
     */
    public final void updateJob(BuildJob job)
    {
        runAsync(new JobRefreshTask(this, job));
    }

    /**
     * Sets the jobs listed in the Jobs tab.
     */
    public final void setTargets(List jobs)
    {
        runAsync(new JobRefreshTask(this, jobs));
    }

    /**
     * Records a failed job for the Failures tab. The first failure switches to that tab and
     * unchecks "Close When Finished", so the window stays open for it.
     */
    public final void analyseError(BuildJob job, BuildInfo info, CommandResult result)
    {
        synchronized (failures)
        {
            failures.add(new FailedCommandNode(job, info, result));
        }
        runSync(new AnalysisTask(this, new NodeCollection("Failed Jobs", new ArrayList(failures)), null, null, null, true));
    }

    /**
     * Shows the analysed build in the analysis tab and, when an image was rendered, the graph in the
     * visualisation tab.
     */
    public final void showAnalysis(DotGraph graph, Image image, ImageMap imageMap)
    {
        runSync(new AnalysisTask(this, buildManager, graph, image, imageMap, false));
    }

    /**
     * Lets the user choose which of the project's targets to build. Returns null when cancelled.
     */
    public final List pickTargets(Project project)
    {
        TargetSelector selector = new TargetSelector(this, project.getTargets());
        runSync(selector);
        return selector.result;
    }

    /**
     * Runs a dialog of the build on the display thread and waits for it.
     */
    public final void runDialog(Runnable dialog)
    {
        runSync(dialog);
    }

    /**
     * Closes the window.
     */
    public final void finishBuild()
    {
        if (!isShellDisposed())
        {
            close();
        }
    }

    /**
     * Called by the build thread when the build has ended. With "Close When Finished" checked and
     * no failure the window closes; otherwise it shows "Finished" and this waits until the user
     * closes it.
     */
    public final void onFinished(boolean failed)
    {
        closing = true;
        runSync(new FinishedTask(this, failed));
        if (closing)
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
            runSync(new CloseTask(this));
        }
    }

    /**
     * Refreshes the workers view on the display thread unless the display has gone.
     */
    static void refreshDisplay(BuildProgressWindow window)
    {
        if (window.display != null && !window.display.isDisposed())
        {
            window.display.asyncExec(new RefreshTask(window));
        }
    }
}
