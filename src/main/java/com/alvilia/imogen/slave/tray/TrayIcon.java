/*
 * Owns the slave's system-tray icon and its pop-up menu. create builds the single instance by
 * running TrayIconCreator through the UI thread. The constructor builds the shell, tray item and
 * menu, draws the first status with TrayStatusUpdater, and then observes the Slave and its state
 * machine. Every notification from either reposts that same updater with asyncExec, which
 * refreshes the icon, tooltip and menu items on the display thread. dispose removes both observers
 * before RemoveIconTask tears down the widgets.
 */
package com.alvilia.imogen.slave.tray;

import com.alvilia.imogen.error.BuildException;
import com.alvilia.imogen.slave.Slave;
import com.alvilia.imogen.slave.SlaveMessage;
import com.alvilia.imogen.slave.ui.menu.actions.CacheCheckAction;
import com.alvilia.imogen.slave.ui.menu.actions.OpenRecordingAction;
import com.alvilia.imogen.slave.ui.menu.actions.PauseAction;
import com.alvilia.imogen.slave.ui.menu.actions.ShowViewAction;
import com.alvilia.imogen.ui.HelpMenuBuilder;
import com.alvilia.imogen.ui.Images;
import com.alvilia.imogen.ui.UiThread;
import com.alvilia.imogen.ui.tray.FileViewerListener;
import com.alvilia.imogen.ui.tray.PeersTrayListener;

import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tray;
import org.eclipse.swt.widgets.TrayItem;

public class TrayIcon implements Observer {

    static final Logger log = Logger.getLogger(TrayIcon.class);

    /**
     * Set by TrayIconCreator and cleared by dispose; create throws BuildException while it is
     * non-null, so only one icon exists at a time.
     */
    static TrayIcon instance = null;

    public static TrayIcon create(Slave slave) {
        if (instance != null)
            throw new BuildException("Tried to create two TrayIcons");

        UiThread.getInstance().exec(new TrayIconCreator(slave));
        return instance;
    }

    /**
     * Observers are removed first so that no further update can queue the updater against widgets
     * RemoveIconTask is disposing. syncExec waits for the teardown to finish before instance is
     * cleared, which lets create build a new icon afterwards.
     */
    public final void dispose() {
        if (instance != null) {
            slave.deleteObserver(this);
            slave.getStateMachine().deleteObserver(this);
            display.syncExec(new RemoveIconTask(this));
            instance = null;
        }
    }

    /**
     * Package-private so that this package's listeners, tasks and TrayStatusUpdater can reach the
     * widgets directly. The updater toggles all four menu item fields.
     */
    WorkingAnimation animator;
    MenuItem pauseItem;
    MenuItem checkCacheItem;
    MenuItem replayItem;
    MenuItem restartItem;
    Menu menu;
    Tray tray;
    TrayItem trayItem;
    Shell shell;
    Slave slave;
    Display display;
    /**
     * A single TrayStatusUpdater is reused for the first synchronous draw and for every later
     * asynchronous refresh, so its cached images and last error persist between runs.
     */
    private Runnable updateTask;
    
    TrayIcon(Slave slave) {
		this.slave = slave;

        // Called before Display.getDefault so the name applies to the display it creates.
        Display.setAppName("Imogen Slave");
        this.display = Display.getDefault();
        this.tray = display.getSystemTray();
        this.shell = new Shell(display);
        shell.setImages(Images.getSlaveIdleIcons());
        this.trayItem = new TrayItem(tray, SWT.NONE);
        trayItem.setToolTipText("Imogen Slave");
        trayItem.setImage(slave.isPaused() ? Images.loadImage("slave_paused_16.png") : Images.loadImage("slave_idle_16.png"));
        trayItem.addListener(SWT.MenuDetect, new ShowMenuOnMouseListener(this));
        trayItem.addListener(SWT.Selection, new ShowMenuOnSelectListener(this));
        trayItem.addDisposeListener(new MenuDisposeListener(this));

        // createMenu fills pauseItem and the other item fields as a side effect, so it must run
        // before the updater touches them.
        this.menu = createMenu(this.shell, this);

        // Created before the first update, because TrayStatusUpdater cancels the animator and may
        // reschedule it.
        this.animator = new WorkingAnimation(slave, this.display, this.trayItem);
        
        // Runs the TrayStatusUpdater on the ui thread
        this.updateTask = new TrayStatusUpdater(this);
        display.syncExec(updateTask);

		// We register as an observer to get notified when the Slave's state changes. This is done
		// last, since update() needs display and updateTask.
        this.slave.addObserver(this);
        this.slave.getStateMachine().addObserver(this);
    }

    private static Menu createMenu(Shell shell, TrayIcon tray) {
        Menu menu = new Menu(shell, SWT.POP_UP);

        MenuItem statusItem = new MenuItem(menu, SWT.PUSH);
        statusItem.setText("Status");
        statusItem.setImage(Images.loadImage("information.png"));
        statusItem.addSelectionListener(new ShowViewAction(tray.slave));

        MenuItem peersItem = new MenuItem(menu, SWT.PUSH);
        peersItem.setText("Peers");
        peersItem.setImage(Images.loadImage("group.png"));
        peersItem.addSelectionListener(new PeersTrayListener(tray.trayItem));

        MenuItem controlPanelItem = new MenuItem(menu, SWT.PUSH);
        controlPanelItem.setImage(Images.loadImage("wrench.png"));
        controlPanelItem.setText("Control Panel");
        controlPanelItem.addSelectionListener(new ControlPanelListener(tray, tray.slave.getNotifier()));

        new MenuItem(menu, SWT.SEPARATOR);
        HelpMenuBuilder.addHelpItems(menu);

        MenuItem logItem = new MenuItem(menu, SWT.PUSH);
        logItem.setText("View Log");
        logItem.setImage(Images.loadImage("report.png"));
        // Enabled only if the log file exists when the menu is built; nothing here rechecks it
        // later.
        logItem.setEnabled(Slave.getLogFile().exists());
        logItem.addSelectionListener(new FileViewerListener(Slave.getLogFile()));

        new MenuItem(menu, SWT.SEPARATOR);

        // Gets no text or image here; TrayStatusUpdater sets both on its first run.
        tray.pauseItem = new MenuItem(menu, SWT.PUSH);
        tray.pauseItem.addSelectionListener(new PauseAction(tray.slave));

        tray.checkCacheItem = new MenuItem(menu, SWT.PUSH);
        tray.checkCacheItem.setText("Check Cache");
        tray.checkCacheItem.setImage(Images.loadImage("folder_explore.png"));
        tray.checkCacheItem.addSelectionListener(new CacheCheckAction(tray.slave, shell));

        tray.replayItem = new MenuItem(menu, SWT.PUSH);
        tray.replayItem.setText("Replay .drx");
        tray.replayItem.setImage(Images.loadImage("control_repeat_blue.png"));
        tray.replayItem.addSelectionListener(new OpenRecordingAction(tray.slave, shell));

        tray.restartItem = new MenuItem(menu, SWT.PUSH);
        tray.restartItem.setImage(Images.loadImage("arrow_rotate_clockwise.png"));
        tray.restartItem.setText("Restart");
        tray.restartItem.addSelectionListener(new RestartAdapter());

        MenuItem quitItem = new MenuItem(menu, SWT.PUSH);
        quitItem.setImage(Images.loadImage("delete.png"));
        quitItem.setText("Quit");
        // Fixed at build time from the pause flag; unlike restartItem, the updater never changes
        // it.
        quitItem.setEnabled(!tray.slave.isPaused());
        quitItem.addSelectionListener(new QuitAdapter());

        HelpMenuBuilder.addLoggingItems(menu);
        return menu;
    }
    
    public final void showMessage(SlaveMessage msg) {
        display.asyncExec(new MessageShower(this, msg));
    }

    public final TrayItem getTrayItem() {
        return trayItem;
    }

    /**
     * May be called by either observable off the UI thread. asyncExec queues the shared updater on
     * the display thread without blocking the notifier.
     */
    public void update(Observable o, Object arg) {
        display.asyncExec(updateTask);
    }
}
