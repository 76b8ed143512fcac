package com.alvilia.imogen.ui;

import java.util.Collection;

final class ItemAddingTask implements org.a.a.f.c {

    private ProgressDialogRunner owner;
    private final String taskName;
    private final Collection items;

    ItemAddingTask(ProgressDialogRunner owner, String taskName, Collection items) {
        this.owner = owner;
        this.taskName = taskName;
        this.items = items;
    }

    /**
     * When monitor.b() returns true, the loop stops before the next item and onFinished is
     * skipped. Otherwise onFinished runs after the last item.
     */
    public final void a(org.a.c.b.e monitor) {
        monitor.a(taskName, items.size());
        for (Object item : items) {
            if (monitor.b()) {
                monitor.a();
                return;
            }
            owner.processItem(item);
            monitor.a(1);
        }
        owner.onFinished();
        monitor.a();
    }
}
