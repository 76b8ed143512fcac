package com.alvilia.imogen.builder.panel;

/**
 * Run on the display thread when the build has ended. With "Close When Finished" unchecked, or
 * after a failure, the window shows "Finished", offers Close and comes to the front; otherwise it
 * clears the window's closing flag so that onFinished closes it.
 */
final class FinishedTask implements Runnable
{
    private BuildProgressWindow window;
    private final boolean failed;

    FinishedTask(BuildProgressWindow window, boolean failed)
    {
        this.window = window;
        this.failed = failed;
    }

    public final void run()
    {
        if (window.isShellDisposed())
        {
            return;
        }
        if (!window.closeWhenFinished.getSelection() || failed)
        {
            window.initialisingLabel.setText("Finished");
            window.progressBar.setCurrent(0);
            window.progressBar.redraw();
            window.closeWhenFinished.setEnabled(false);
            window.cancelButton.setText("Close");
            window.getShell().setCursor(null);

            window.getShell().setMinimized(false);
            window.getShell().forceActive();
            window.getShell().forceFocus();
        }
        else
        {
            window.closing = false;
        }
    }
}
