/*
 * Subclasses define processItem. runWithProgress wraps it, with the item collection, in an
 * ItemAddingTask and runs that through an org.a.a.c.f made on the stored shell, printing and
 * swallowing any exception.
 */
package com.alvilia.imogen.ui;

import java.util.Collection;

import org.eclipse.swt.widgets.Shell;

public abstract class ProgressDialogRunner {

    private Shell shell;

    public ProgressDialogRunner(Shell shell) {
        this.shell = shell;
    }

    public abstract void processItem(Object item);

    public final void runWithProgress(String taskName, Collection items) {
        try {
            new org.a.a.c.f(shell).a(false, true, new ItemAddingTask(this, taskName, items));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onFinished() {
    }
}
