package com.alvilia.imogen.ui.progress;

import com.alvilia.imogen.builder.socket.TransferCounters;
import com.alvilia.imogen.ui.Images;

import org.eclipse.swt.widgets.Composite;

/**
 * A RateMeter that displays the rate of bytes being uploaded.
 */
public final class UploadRate extends RateMeter {

    /**
     * Constructs a new UploadRate as a child of the specified widget.
     * 
     * @param parent Parent widget.
     */
    public UploadRate(Composite parent) {
        super(parent, Images.loadImage("arrow_up.png"), "TX");
    }

    /**
     * Samples the shared sent-bytes counter; RateMeter turns successive samples into a per-second
     * rate.
     */
    @Override
    final long getBytes() {
        return TransferCounters.bytesSent.get();
    }
}
