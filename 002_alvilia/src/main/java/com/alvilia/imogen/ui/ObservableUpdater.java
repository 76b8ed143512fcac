package com.alvilia.imogen.ui;

import java.util.Observable;

final class ObservableUpdater implements Runnable {

    private ObservableTableView owner;
    private final Observable changed;

    ObservableUpdater(ObservableTableView owner, Observable changed) {
        this.owner = owner;
        this.changed = changed;
    }

    public final void run() {
        // Runs later on the UI thread, so the table may already be disposed; then nothing happens.
        if (!owner.b().isDisposed()) {
            if (changed == null) {
                owner.t();
            } else {
                owner.m(changed);
            }
        }
    }
}
