package com.alvilia.imogen.ui.progress;

import com.alvilia.util.Formats;

import org.eclipse.swt.widgets.Composite;

/**
 * A ProgressCanvas that shows how many bytes of a transfer are
 * done against the total number of bytes.
 */
public final class TransferProgressCanvas extends ProgressCanvas {

    private Runnable redrawTask;

    /**
     * Constructs a new TransferProgressCanvas as a child of the
     * specified Composite.
     * 
     * @param parent Parent Composite to contain the new canvas.
     * @param toolTip Tool tip text.
     */
    public TransferProgressCanvas(Composite parent, String toolTip) {
        super(parent, toolTip);
        // One reusable task is enough because each run redraws from the latest current and total
        // values.
        redrawTask = new RedrawTask(this);
    }

    /**
     * Updates the transfer progress bar.
     * 
     * @param left Number of bytes still to transfer.
     * @param total Number of bytes in total.
     */
    public final void update(long left, long total) {
        // The progress bar works in kilobytes.
        int leftKb = (int) (left / 1024L);
        // Converting to kilobytes lets byte counts beyond int range fit. For example,
        // 5,368,709,120 bytes becomes 5,242,880.
        int totalKb = (int) (total / 1024L);

        // Avoid triggering updates if we don't actually need to.
        if (totalKb - leftKb == current && totalKb == this.total) {
            return;
        }

        setCurrent(totalKb - leftKb);
        setTotal(totalKb);

        // update may be called off the UI thread, so the redraw is queued on the display thread.
        getDisplay().asyncExec(redrawTask);
    }

    /**
     * Returns a label that indicates the number of bytes sent
     * and total.
     */
    @Override
    final String getLabelText() {
        String result;
        if (total != 0) {
            // Shifting left by 10 turns the kilobyte values back into bytes before formatting.
            result = Formats.formatBytes((long) current << 10) + "/" + Formats.formatBytes((long) total << 10);
        } else {
            result = "";
        }

        return result;
    }
}
