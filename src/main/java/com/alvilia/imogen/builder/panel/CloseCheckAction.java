/*
 * Closes the window on the display thread once FinishedAction has cleared closing; onFinished runs
 * it through syncExec.
 */
package com.alvilia.imogen.builder.panel;

final class CloseCheckAction implements Runnable
{
    private BuildProgressWindow owner;

    CloseCheckAction(BuildProgressWindow window)
    {
        this.owner = window;
    }

    public final void run()
    {
        if (!owner.isShellDisposed())
        {
            owner.close();
        }
    }
}
