package com.alvilia.imogen.slave.tray;

import com.alvilia.imogen.builder.Task;
import com.alvilia.imogen.builder.TimeoutScheduler;
import com.alvilia.imogen.slave.Slave;
import com.alvilia.imogen.ui.Images;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.TrayItem;

/**
 * This class is responsible for animating the icon when the Slave is in the
 * working state. The frames are switched on the GUI thread, while the next
 * frame is scheduled through the TimeoutScheduler.
 */
public final class WorkingAnimation implements Task, Runnable {

    private Slave slave;
    private Image[] frames;
    private int frameIndex;
    private Display display;
    private TrayItem trayItem;

    WorkingAnimation(Slave slave, Display display, TrayItem item) {
        this.frames = new Image[] { Images.loadImage("slave_working_01_16.png"), Images.loadImage("slave_working_02_16.png") };
        this.slave = slave;
        this.display = display;
        this.trayItem = item;
    }

    public final void run3() {
        display.asyncExec(this);
    }

    /**
     * Advances only while connected with no active sessions. In any other state it stops
     * rescheduling, so the animation ends on its own.
     */
    public final void run() {
        if (slave.isConnected() && slave.noActiveSessions()) {
            // With two frames the index cycles 0, 1, 0.
            frameIndex = (frameIndex + 1) % frames.length;
            trayItem.setImage(frames[frameIndex]);
            scheduleNext();
        }
    }

    /**
     * Cancelling first keeps at most one pending timeout per animation. Frames switch every 250
     * ms, so one full cycle takes 500 ms.
     */
    public final void scheduleNext() {
        TimeoutScheduler scheduler = TimeoutScheduler.getInstance();
        scheduler.cancel(this);
        scheduler.schedule(this, 250L);
    }

}
