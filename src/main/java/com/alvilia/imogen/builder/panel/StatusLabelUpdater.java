/*
 * Shows a coordinator panel's recruiter state in one label, acting as an observer whose
 * notifications become display-thread updates.
 */
package com.alvilia.imogen.builder.panel;

import com.alvilia.util.ModelObserver;

import java.util.Observable;

import org.eclipse.swt.widgets.Label;

final class StatusLabelUpdater implements ModelObserver
{
    private CoordinatorPanel owner;
    private final Label label;

    StatusLabelUpdater(CoordinatorPanel panel, Label label)
    {
        this.owner = panel;
        this.label = label;
    }

    /**
     * Notifications only schedule run on the display thread; run reads the recruiter state there and
     * ignores the arguments.
     */
    public final void update(Observable o, Object arg)
    {
        owner.getDisplay().asyncExec(this);
    }

    public final void run()
    {
        // SWT widgets may only be touched on the display thread, which is why this runs there; a
        // state with no case leaves the label text as it was, and Full is shown as a phrase rather
        // than the state name.
        switch (owner.coordinatorSource.getState())
        {
            case Waiting:
                label.setText("Waiting");
                return;
            case Recruiting:
                label.setText("Recruiting");
                return;
            case Full:
                label.setText("Maximum hosts connected");
                return;
            case Finished:
                label.setText("Finished");
        }
    }
}
