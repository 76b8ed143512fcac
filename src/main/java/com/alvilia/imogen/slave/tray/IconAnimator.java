package com.alvilia.imogen.slave.tray;

import com.alvilia.imogen.builder.Action;
import com.alvilia.imogen.builder.TimeoutManager;
import com.alvilia.imogen.slave.Slave;
import com.alvilia.imogen.ui.Images;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.TrayItem;

/**
 * This class controls the animations on the tray icon.
 */
public final class IconAnimator implements Action, Runnable {
    
    /** The slave */
    private Slave slave;

    /** The display for asynchronous execution. */
    private Display display;

    /** The tray item on which the icon is set. */
    private TrayItem trayItem;
    
    /** The different images used for working state */
    private Image[] frames = {
            Images.getImage("slave_working_01_16.png"),
            Images.getImage("slave_working_02_16.png")
    };
    
    /** The current frame number */
    private int frame;

    IconAnimator(Slave slave, Display display, TrayItem trayItem) {
        this.slave = slave; 
        this.display = display;
        this.trayItem = trayItem;
   }
   
    // runs the next animation step on the display thread
    public final void perform() {
        // Called when the 250 ms timeout from scheduleNext fires; the frame change moves to the
        // display thread.
        display.asyncExec(this);
    }
    
    public final void run() {
        // The chain stops itself once the slave is not both connected and working; TooltipUpdater
        // restarts it.
        if (slave.isConnected() && slave.isWorking()) {
            // With two frames the index alternates 1, 0, 1, ...; the first step shows frame 1.
            frame = (frame + 1) % frames.length;
            trayItem.setImage(frames[frame]);
            scheduleNext();
        }
        
    }

    public final void scheduleNext() {
        // Each step schedules the next, giving four frames per second.
        TimeoutManager.getInstance().schedule(this, 250L);
    }
}
