package com.alvilia.imogen.ui;

import java.util.Collection;

final class ItemAddingTask implements org.eclipse.jface.operation.IRunnableWithProgress {

    private ProgressDialogRunner owner;
    private final String taskName;
    private final Collection items;

    ItemAddingTask(ProgressDialogRunner owner, String taskName, Collection items) {
        this.owner = owner;
        this.taskName = taskName;
        this.items = items;
    }

    /**
     * When monitor.isCanceled() returns true, the loop stops before the next item and onComplete is
     * skipped. Otherwise onComplete runs after the last item.
     */
    public final void run(org.eclipse.core.runtime.IProgressMonitor monitor) {
        monitor.beginTask(taskName, items.size());
        for (Object item : items) {
            if (monitor.isCanceled()) {
                monitor.done();
                return;
            }
            owner.processItem(item);
            monitor.worked(1);
        }
        owner.onComplete();
        monitor.done();
    }
}
