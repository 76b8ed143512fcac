package com.alvilia.imogen.builder;

/**
 * Wraps a confirm dialog as a Runnable; isMatched stays false until run has completed.
 */
public final class PathMatchTask implements Runnable
{
    private boolean matched;
    private BuildRunner runner;
    private String title;
    private String text;

    public PathMatchTask(BuildRunner runner, String title, String text)
    {
        this.runner = runner;
        this.title = title;
        this.text = text;
    }

    public final boolean isMatched()
    {
        return matched;
    }

    public final void run()
    {
        matched = org.eclipse.jface.dialogs.MessageDialog.openConfirm(runner.listener.getShell(), title, text);
    }
}
