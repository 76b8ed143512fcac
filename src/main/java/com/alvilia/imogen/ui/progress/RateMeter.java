/*
 * Samples a byte counter supplied by the subclass's getBytes and shows the resulting transfer rate
 * as the panel's label. scheduleUpdate registers the meter with TimeoutScheduler after a 1500 ms
 * delay, and run3 re-registers it on each call. run3 builds the text off the UI thread, and
 * asyncExec hands it to run, which sets it on the UI thread. The dispose listener cancels the
 * scheduled meter.
 */
package com.alvilia.imogen.ui.progress;

import com.alvilia.imogen.builder.Task;
import com.alvilia.imogen.builder.TimeoutScheduler;
import com.alvilia.util.Formats;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

public abstract class RateMeter extends LabelledImagePanel implements Task, Runnable {

    private final String prefix;

    private long lastBytes;
    private long lastTime;
    private String displayText;

    public RateMeter(Composite parent, Image icon, String prefix) {
        super(parent, icon);
        this.prefix = prefix;
        addDisposeListener(new RateDisposeListener(this));
        scheduleUpdate();
    }

    private void scheduleUpdate() {
        TimeoutScheduler.getInstance().schedule(this, 1500L);
    }

    @Override
    public final void run3() {
        long currentBytes = getBytes();
        long now = System.currentTimeMillis();

        // lastTime starts at 0, so the first sample only records a baseline and shows no rate.
        if (lastTime != 0) {
            // For example, 300000 new bytes over 1500 ms give 300000 * 1000 / 1500 = 200000 bytes
            // per second.
            displayText = prefix + ": " + Formats.formatBytes((currentBytes - lastBytes) * 1000 / (now - lastTime)) + "/s";
            getDisplay().asyncExec(this);
        }

        scheduleUpdate();
        lastBytes = currentBytes;
        lastTime = now;
    }

    abstract long getBytes();

    /**
     * Accesses the GUI thread to update the display text.
     */
    @Override
    public void run() {
        setLabelText(displayText);
    }
}
