package com.alvilia.imogen.builder.panel;

/**
 * Closes the window on the display thread, unless the user has closed it already.
 */
final class CloseTask implements Runnable
{
    private BuildProgressWindow window;

    CloseTask(BuildProgressWindow window)
    {
        this.window = window;
    }

    public final void run()
    {
        if (!window.isShellDisposed())
        {
            window.close();
        }
    }
}
