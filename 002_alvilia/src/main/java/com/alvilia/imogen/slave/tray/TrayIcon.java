/*
 * Builds and runs the system tray icon and its popup menu for a Slave on a dedicated UI thread.
 * create runs the constructor synchronously on UiThread through TrayIconCreator, so the SWT
 * display, shell, menu and tray item all belong to that thread. It then posts the instance itself,
 * so run() becomes that thread's event loop. The slave and its observable notify update, which
 * queues TooltipUpdater on the display to refresh the menu items, icon and tooltip. dispose,
 * called from another thread, sets the loop flag, wakes the display and blocks until run() has
 * torn down the widgets and images.
 */
package com.alvilia.imogen.slave.tray;

import com.alvilia.imogen.ImogenProperties;
import com.alvilia.imogen.errors.WrappedBuildException;
import com.alvilia.imogen.slave.Message;
import com.alvilia.imogen.slave.Slave;
import com.alvilia.imogen.slave.actions2.CacheValidationAction;
import com.alvilia.imogen.slave.actions2.ControlPanelAction;
import com.alvilia.imogen.slave.actions2.OpenPathAction;
import com.alvilia.imogen.slave.actions2.PauseToggleAction;
import com.alvilia.imogen.slave.actions2.PeersAction;
import com.alvilia.imogen.slave.actions2.ReplayOpenAction;
import com.alvilia.imogen.slave.actions2.SessionAction;
import com.alvilia.imogen.slave.actions2.ShellWindowAction;
import com.alvilia.imogen.ui.Images;

import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.h;
import org.apache.log4j.p;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tray;
import org.eclipse.swt.widgets.TrayItem;

/**
 * Imogen tray icon and menu.
 */
public class TrayIcon implements Runnable, Observer {

    static final h LOG = h.a(TrayIcon.class);

    Slave slave;

    /**
     * Read by run() on the UI thread and set by dispose() from another thread; volatile makes that
     * write visible to the loop, which keeps dispatching while the flag is false.
     */
    private volatile boolean running;

    Display display;
    /**
     * These items are kept as fields so helper classes in this package, such as TooltipUpdater,
     * can change their state after construction.
     */
    MenuItem statusItem;
    MenuItem checkCacheItem;
    MenuItem replayItem;
    MenuItem restartItem;
    private Tray tray;
    private Shell shell;
    TrayItem trayItem;
    Menu trayMenu;

    IconAnimator iconAnimator;
    private Runnable updater;
    /**
     * The single live instance: TrayIconCreator assigns it on the UI thread and dispose clears it,
     * so create succeeds again only after dispose has returned.
     */
    static TrayIcon instance = null;

    public static TrayIcon create(Slave slave) {
        // A second create before dispose fails here rather than building a second tray item.
        if (instance != null) {
            throw new WrappedBuildException("Tried to create two TrayIcons");
        }

        // execute blocks until the constructor has finished on the UI thread, so instance is set
        // when this returns; its awaitDone also clears UiThread's pending task, which post below
        // requires.
        UiThread.getInstance().execute(new TrayIconCreator(slave));


        // post does not block: run() now occupies the UI thread as its event loop until dispose,
        // whose awaitDone waits for it to end.
        UiThread.getInstance().post(instance);

        return instance;
    }

    /**
     * Stops the current TrayIcon. This method
     * will <strong>block</strong> until the {@link #run()} method has been
     * called and has finished its run. Call from any thread but the UI thread.
     */
    public final void dispose() {
        // Observers are removed first so no further TooltipUpdater runs are queued while the tray
        // is being torn down.
        slave.deleteObserver(this);
        slave.getObservable().deleteObserver(this);

        running = true;
        // Posting to the display wakes it if it is sleeping in run(), so the loop re-checks the
        // flag and leaves.
        display.asyncExec(new TrayDisposer(this));
        // Waits for the run() posted by create to return, by which point the widgets and images
        // are disposed.
        UiThread.getInstance().awaitDone();
        // Cleared only after teardown has finished, so a new create cannot overlap the old event
        // loop.
        instance = null;
    }

    public void run() {
        // readAndDispatch returns false when no event was pending, and sleep then blocks until the
        // next event or asyncExec wakes the thread. A Throwable from a listener is caught per
        // iteration, so one failing handler does not end the loop.
        while (!running) {
            try {
                if (!display.readAndDispatch()) {
                    display.sleep();
                }
            } catch (Throwable t) {
                LOG.d("Error thrown by UI thread:", t);
            }
        }


        LOG.e("Removing tray icon");
        // dispose the tray widgets and the images
        trayMenu.dispose();
        trayItem.dispose();
        
        tray.dispose();
        shell.dispose();

        Images.disposeAll();
        try {
            display.readAndDispatch(); // let pending events run after disposal
        } catch (ClassCastException cce) {
            // ignored: resources may already be disposed
        }
        LOG.e("Removed tray icon");
    }

    /**
     * Must run on the thread that will later run run(): Display.getDefault creates the display on
     * the calling thread the first time, and SWT widgets may be used only from that thread; create
     * ensures this through TrayIconCreator.
     */
    TrayIcon(Slave slave) {
        this.slave = slave;
        
        Display.setAppName("Imogen Slave");
        display = Display.getDefault();
        tray = display.getSystemTray();

        shell = new Shell(display);
        shell.setImages(Images.getAppIcons());

        // create the core menu structure
        Menu menu = new Menu(shell, SWT.POP_UP);

        MenuItem item = new MenuItem(menu, SWT.PUSH);
        item.setText("Status");
        item.setImage(Images.getImage("information.png"));
        item.addSelectionListener(new ShellWindowAction(this.slave));

        item = new MenuItem(menu, SWT.PUSH);
        item.setText("Peers");
        item.setImage(Images.getImage("group.png"));
        item.addSelectionListener(new PeersAction(this));

        item = new MenuItem(menu, SWT.PUSH);
        item.setImage(Images.getImage("wrench.png"));
        item.setText("Control Panel");
        item.addSelectionListener(new SessionAction(this.slave));

        new MenuItem(menu, SWT.SEPARATOR);


        item = new MenuItem(menu, SWT.CASCADE);
        item.setText("Logging");
        item.setImage(Images.getImage("report_magnify.png"));
        Menu subMenu = new Menu(item);
        item.setMenu(subMenu);

        addLevelItem(subMenu, p.g);
        addLevelItem(subMenu, p.f);
        addLevelItem(subMenu, p.e);
        addLevelItem(subMenu, p.d);


        item = new MenuItem(menu, SWT.PUSH);
        item.setText("View Log");
        item.setImage(Images.getImage("report.png"));
        // The enabled state is fixed here from whether the log file exists at construction;
        // nothing in this class refreshes it.
        item.setEnabled(Slave.getLogFile().exists());
        item.addSelectionListener(new ControlPanelAction());

        // separator
        new MenuItem(menu, SWT.SEPARATOR);

        // these menu items change depending on the state of the slave
        statusItem = new MenuItem(menu, SWT.PUSH);
        // No text or image is assigned to this item in the constructor.
        statusItem.addSelectionListener(new PauseToggleAction(this.slave));

        checkCacheItem = new MenuItem(menu, SWT.PUSH);
        checkCacheItem.setText("Check Cache");
        checkCacheItem.setImage(Images.getImage("folder_explore.png"));
        checkCacheItem.addSelectionListener(new CacheValidationAction(this.slave, shell));

        replayItem = new MenuItem(menu, SWT.PUSH);
        replayItem.setText("Replay .drx");
        replayItem.setImage(Images.getImage("control_repeat_blue.png"));
        replayItem.addSelectionListener(new ReplayOpenAction(this.slave, shell));

        restartItem = new MenuItem(menu, SWT.PUSH);
        restartItem.setImage(Images.getImage("arrow_rotate_clockwise.png"));
        restartItem.setText("Restart");
        restartItem.addSelectionListener(new RestartMenuListener(this));

        item = new MenuItem(menu, SWT.PUSH);
        item.setImage(Images.getImage("delete.png"));
        item.setText("Quit");
        // Quit starts enabled only when the slave is not paused; like View Log, this is evaluated
        // once here.
        item.setEnabled(!this.slave.isPaused());
        item.addSelectionListener(new StopMenuListener(this));

        // separator
        new MenuItem(menu, SWT.SEPARATOR);

        item = new MenuItem(menu, SWT.CASCADE);
        item.setText("Imogen");
        item.setImage(Images.getAppIcon());

        subMenu = new Menu(item);
        item.setMenu(subMenu);

        final MenuItem documentation = new MenuItem(subMenu, SWT.PUSH);
        documentation.setText("Documentation");
        documentation.setImage(Images.getImage("book_open.png"));
        documentation.addSelectionListener(new OpenPathAction("http://wiki.tools.example/confluence/display/imogen/Imogen"));

        final MenuItem bugs = new MenuItem(subMenu, SWT.PUSH);
        bugs.setText("Report Bug");
        bugs.setImage(Images.getImage("bug_edit.png"));
        bugs.addSelectionListener(new OpenPathAction("http://tracker.tools.example/sf/tracker/do/createArtifact/projects.imogen/tracker.bugs"));

        final MenuItem feature = new MenuItem(subMenu, SWT.PUSH);
        feature.setText("Request Feature");
        feature.setImage(Images.getImage("lightbulb_add.png"));
        feature.addSelectionListener(new OpenPathAction("http://tracker.tools.example/sf/tracker/do/createArtifact/projects.imogen/tracker.feature_requests"));

        new MenuItem(subMenu, SWT.SEPARATOR);

        final MenuItem about = new MenuItem(subMenu, SWT.PUSH);
        about.setText("About Imogen " + ImogenProperties.VERSION);
        about.setImage(Images.getImage("award_star_gold_1.png"));
        about.addSelectionListener(new OpenPathAction("http://wiki.tools.example/confluence/display/imogen/Credits"));


        this.trayMenu = menu;
        trayItem = new TrayItem(tray, SWT.NONE);
        trayItem.setToolTipText("Imogen Slave");
        // Initial icon only; the first TooltipUpdater run a few lines below replaces it according
        // to the slave's state.
        trayItem.setImage(this.slave.isPaused() ? 
                Images.getImage("slave_paused_16.png") : Images.getImage("slave_idle_16.png"));

        // MenuDetect (right-click) and Selection (click) both open the same popup menu, and the
        // dispose listener disposes that menu when the tray item goes away.
        trayItem.addListener(SWT.MenuDetect, new MenuShowListener(this));
        trayItem.addListener(SWT.Selection, new TrayShowListener(this));
        trayItem.addDisposeListener(new TrayMenuDisposeListener(this));

        iconAnimator = new IconAnimator(this.slave, display, trayItem);
        updater = new TooltipUpdater(this);
        // Runs the first refresh immediately, since the constructor is already on the display
        // thread and syncExec then runs the task directly; updater must be set before the
        // observers below are added, because update hands it to asyncExec.
        display.syncExec(updater);
        // Registered last so that no notification can arrive before iconAnimator and updater
        // exist.
        this.slave.addObserver(this);
        this.slave.getObservable().addObserver(this);
    }

    /**
     * Shows a window with the given message. 
     */
    public final void showMessage(final Message message) {
        // Callable from any thread: the window is built later on the display thread by
        // MessageWindowOpener.
        display.asyncExec(new MessageWindowOpener(this, message));
    }

    /*
     * (non-Javadoc)
     * @see java.util.Observer.update(java.util.Observable, java.lang.Object)
     */
    public void update(Observable o, Object arg) {
        // Each notification, from any thread, queues one full TooltipUpdater run; several quick
        // notifications queue several runs, each reading the slave's latest state.
        display.asyncExec(updater);
    }



    /**
     * Adds a radio item for the given logging level.
     */
    private void addLevelItem(final Menu menu, final p level) {

        // RADIO items in one menu form a group, so checking one level unchecks the others;
        // LogLevelListener ignores the deselection event that the previously checked item
        // receives.
        final MenuItem debugItem = new MenuItem(menu, SWT.RADIO);

        debugItem.setText(level.toString());
        // Starts checked when h.a().g() returns this same level object, compared by identity.
        debugItem.setSelection(h.a().g() == level);
        debugItem.addSelectionListener(new LogLevelListener(this, level));

    }

    /**
     * Gets the TrayItem contained within the TrayIcon.
     */
    public final TrayItem getTrayItem() {
        return trayItem;
    }
}
