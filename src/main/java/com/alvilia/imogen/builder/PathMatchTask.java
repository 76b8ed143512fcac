package com.alvilia.imogen.builder;

/**
 * Wraps a single match call as a Runnable; isMatched stays false until run has completed.
 */
public final class PathMatchTask implements Runnable
{
    private boolean matched;
    private BuildRunner request;
    private String pattern;
    private String text;

    public PathMatchTask(BuildRunner info, String pattern, String text)
    {
        this.request = info;
        this.pattern = pattern;
        this.text = text;
    }

    public final boolean isMatched()
    {
        return matched;
    }

    public final void run()
    {
        matched = org.eclipse.jface.dialogs.MessageDialog.openConfirm(request.listener.getShell(), pattern, text);
    }
}
