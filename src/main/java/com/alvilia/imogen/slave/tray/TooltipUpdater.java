package com.alvilia.imogen.slave.tray;

import com.alvilia.imogen.builder.TimeoutManager;
import com.alvilia.imogen.ui.Images;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * Updates the tooltip on a Slave tray icon.
 */
final class TooltipUpdater implements Runnable {

    private Image sleepingIcon;
    private Image idleIcon;
    private Image workingIcon;
    private Image lockedIcon;

    private StringBuilder tooltip;
    private String lastError;

    private TrayIcon tray;

    TooltipUpdater(TrayIcon tray) {
        this.tray = tray;

        sleepingIcon = Images.getImage("slave_sleeping_16.png");
        idleIcon = Images.getImage("slave_idle_16.png");
        workingIcon = Images.getImage("slave_working_01_16.png");
        lockedIcon = Images.getImage("locked.gif");
        
        tooltip = new StringBuilder();
        lastError = "";
    }
    
    /**
     * Update the status label and image, along with looking for new errors
     * and updating the tooltip if they are found.
     */
    public final void run() {
        // don't do anything if the display or tray item has been disposed
        Display display = tray.display;
        if (display == null || display.isDisposed()
                || tray.trayItem.isDisposed()) {
            return;
        }

        // update the menu items
        boolean isPaused = tray.slave.isPaused();
        tray.pauseItem.setText(isPaused ? "Continue" : "Pause");
        tray.pauseItem.setImage(isPaused ? Images
                .getImage("control_play_blue.png") : Images
                .getImage("control_pause_blue.png"));
        // Replay and cache check are allowed only while paused; restart only while running.
        tray.replayItem.setEnabled(isPaused);
        tray.checkCacheItem.setEnabled(isPaused);
        tray.restartItem.setEnabled(!isPaused);

        // update the status icon
        IconAnimator iconAnimator = tray.iconAnimator;
        // Cancels any pending animation step, so at most one chain runs; it is restarted below
        // only when working.
        TimeoutManager.getInstance().cancel(iconAnimator);

        // Precedence: sleeping, then error (any non-null error), then paused, then connected, then
        // idle.
        if (tray.slave.isSleeping()) {
            tray.trayItem.setImage(sleepingIcon);
        } else if (tray.slave.getLastError() != null) {
            tray.trayItem.setImage(Images.getImage("slave_error_16.png"));
        } else if (tray.slave.isPaused()) {
            tray.trayItem.setImage(Images.getImage("slave_paused_16.png"));
        } else if (tray.slave.isConnected()) {
            if (tray.slave.isWorking()) {
                // Same image as the first animation frame; the scheduled steps then alternate
                // frames.
                tray.trayItem.setImage(workingIcon);
                tray.iconAnimator.scheduleNext();
            } else {
                tray.trayItem.setImage(lockedIcon);
            }
        } else {
            tray.trayItem.setImage(idleIcon);
        }

        // check for an error string
        String newError = tray.slave.getLastError();

        // with no error, show the default tooltip; otherwise show the
        // error if it differs from the last one
        if (newError == null) {
            tooltip.setLength(0);
            tooltip.append("Imogen Slave\n");

            // show the team if one is set
            if (tray.slave.getHostInfo().getTeam().length() > 0) {
                tooltip.append("Team: ").append(tray.slave.getHostInfo().getTeam()).append("\n");
            }

            // display the coordinator as well
            if (tray.slave.isCoordinated()) {
                tooltip.append("Coordinated by ").append(tray.slave.getHostInfo().getCoordinator()).append("\n");
            }

            // append the current status
            tooltip.append(tray.slave.getCurrentStatus());

            tray.trayItem.setToolTipText(tooltip.toString());
            // Reset, so the same error appearing again later is shown again.
            lastError = "";
        } 
        else if (!lastError.equals(newError)) {
            
            lastError = newError;

            // only update if the error is not empty
            if (newError.length() > 0) {
                tooltip.setLength(0);
                tooltip.append("Error: ");
                tooltip.append(newError);
                tray.trayItem.setToolTipText(tooltip.toString());
            }
        }

    }
    
}
