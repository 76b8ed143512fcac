/*
 * Refreshes the tray from the slave's state on the display thread: which menu items are enabled,
 * the status icon, and the tooltip. TrayIcon reruns this one instance for each notification, so
 * the images loaded once in the constructor and the remembered error text carry over between runs.
 */
package com.alvilia.imogen.slave.tray;

import com.alvilia.imogen.builder.TimeoutScheduler;
import com.alvilia.imogen.ui.Images;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

final class TrayStatusUpdater implements Runnable {

    private TrayIcon tray;
    private Image sleepingImage;
    private Image idleImage;
    private Image workingImage;
    private StringBuilder tooltipBuilder;
    private String lastError;
    private Image lockedImage;

    TrayStatusUpdater(TrayIcon tray) {
        this.tray = tray;
        this.sleepingImage = Images.loadImage("slave_sleeping_16.png");
        this.idleImage = Images.loadImage("slave_idle_16.png");
        this.workingImage = Images.loadImage("slave_working_01_16.png");
        this.lockedImage = Images.loadImage("locked.gif");
        this.tooltipBuilder = new StringBuilder();
        this.lastError = "";
    }

    public final void run() {

        final Display display = (tray.display);
        // Runs queued with asyncExec can arrive after teardown. These checks return before any
        // disposed widget is touched.
        if (display == null || display.isDisposed()) {
            return;
        }

        if (tray.trayItem.isDisposed()) {
            return;
        }

        // Update pause/continue menu item
        boolean isPaused = tray.slave.isPaused();
        // Replay and cache check are enabled only while paused; restart is enabled only while
        // running.
        tray.pauseItem.setText(isPaused ? "Continue" : "Pause");
        tray.pauseItem.setImage(isPaused ? Images.loadImage("control_play_blue.png") : Images.loadImage("control_pause_blue.png"));
        tray.replayItem.setEnabled(isPaused);
        tray.checkCacheItem.setEnabled(isPaused);
        tray.restartItem.setEnabled(!isPaused);

        // Update status icon
        // Stopped first so that a pending frame cannot overwrite the icon chosen below. Only the
        // connected, no-session branch restarts it.
        TimeoutScheduler.getInstance().cancel(tray.animator);
        // The first match wins: sleeping, then error, paused, connected, and otherwise idle. For
        // example, a paused slave with an error status shows the error icon.
        if (tray.slave.isSleeping()) {
            tray.trayItem.setImage(sleepingImage);
        } else if (tray.slave.getErrorStatus() != null) {
            tray.trayItem.setImage(Images.loadImage("slave_error_16.png"));
        } else if (tray.slave.isPaused()) {
            tray.trayItem.setImage(Images.loadImage("slave_paused_16.png"));
        } else if (tray.slave.isConnected()) {
            // Animates only when connected with no active sessions. WorkingAnimation checks the
            // same pair before each frame and stops rescheduling once it fails.
            if (tray.slave.noActiveSessions()) {
                tray.trayItem.setImage(workingImage);
                tray.animator.scheduleNext();
            } else {
                tray.trayItem.setImage(lockedImage);
            }
        } else {
            tray.trayItem.setImage(idleImage);
        }

        // Update tooltip
        String error = tray.slave.getErrorStatus();
        if (error == null) {
            // Update status text
            tooltipBuilder.setLength(0);
            tooltipBuilder.append("Imogen Slave\n");
            // The team line is left out when the team string is empty.
            if (tray.slave.getOptions().getTeam().length() > 0) {
                tooltipBuilder.append("Team: ").append(tray.slave.getOptions().getTeam()).append("\n");
            }
            if (tray.slave.hasCoordinator())
                tooltipBuilder.append("Coordinator: ").append(tray.slave.getCoordinatorLink().getPeer().getShortName()).append("\n");
            tooltipBuilder.append(tray.slave.getCurrentStatus());
            tray.trayItem.setToolTipText(tooltipBuilder.toString());
            // Resetting lastError means any later error, even one equal to the previous error,
            // rewrites the tooltip.
            lastError = "";
        } else if (!lastError.equals(error)) {
            lastError = error;
            if (error.length() > 0) {
                tooltipBuilder.setLength(0);
                tooltipBuilder.append("Error: ");
                tooltipBuilder.append(error);
                tray.trayItem.setToolTipText(tooltipBuilder.toString());
            }
        }
    }
}
