package com.alvilia.imogen.ui.progress;

/**
 * Permits a TransferProgressCanvas to redraw itself from a
 * non-UI thread.
 */
final class RedrawTask implements Runnable {

    /**
     * Target TransferProgressCanvas to redraw.
     */
    private TransferProgressCanvas target;

    /**
     * Constructs a new redraw task to update the specified
     * TransferProgressCanvas.
     * 
     * @param target Target TransferProgressCanvas to redraw.
     */
    RedrawTask(TransferProgressCanvas target) {
        this.target = target;
    }

    /**
     * UI thread entry point to redraw the target TransferProgressCanvas.
     * If it has been disposed of in the meantime, simply drop the action.
     */
    public final void run() {
        // The widget may be disposed between asyncExec and this run, and redraw on a disposed SWT
        // widget throws.
        if (!target.isDisposed()) {
            target.redraw();
        }
    }
}
