/*
 * Runs on the display thread when a build ends and decides whether the window stays open;
 * onFinished reads closing afterwards, waiting for the user while it is still true or running
 * CloseCheckAction once it is cleared.
 */
package com.alvilia.imogen.builder.panel;

final class FinishedAction implements Runnable
{
    private BuildProgressWindow owner;
    private final boolean closeWhenFinished;

    FinishedAction(BuildProgressWindow window, boolean closeWhenFinished)
    {
        this.owner = window;
        this.closeWhenFinished = closeWhenFinished;
    }

    public final void run()
    {
        if (!owner.isShellDisposed())
        {
            // Stays open if the box is unchecked or closeWhenFinished is true; a checked box with
            // false clears closing instead.
            if (!owner.closeWhenFinishedButton.getSelection() || closeWhenFinished)
            {
                owner.initialisingLabel.setText("Finished");
                owner.progressBar.setCurrent(0);
                owner.progressBar.redraw();
                owner.closeWhenFinishedButton.setEnabled(false);
                owner.cancelButton.setText("Close");

                owner.getShell().setMinimized(false);
                owner.getShell().forceActive();
                owner.getShell().forceFocus();
            }
            else
            {
                owner.closing = false;
            }
        }
    }
}
