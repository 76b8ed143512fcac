package com.alvilia.imogen.ui.progress;

import com.alvilia.imogen.builder.socket.TransferCounters;
import com.alvilia.imogen.ui.Images;

import org.eclipse.swt.widgets.Composite;

/**
 * A RateMeter that displays the rate of bytes being downloaded.
 */
public final class DownloadRate extends RateMeter {

    /**
     * Constructs a new DownloadRate as a child of the specified widget.
     * 
     * @param parent Parent widget.
     */
    public DownloadRate(Composite parent) {
        super(parent, Images.loadImage("arrow_down.png"), "RX");
    }

    /**
     * Samples the shared queued-bytes counter; RateMeter turns successive samples into a
     * per-second rate.
     */
    @Override
    final long getBytes() {
        return TransferCounters.bytesQueued.get();
    }
}
