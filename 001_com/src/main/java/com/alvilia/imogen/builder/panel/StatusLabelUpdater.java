package com.alvilia.imogen.builder.panel;

import com.alvilia.util.ModelObserver;

import java.util.Observable;

import org.eclipse.swt.widgets.Label;

/**
 * Shows the recruiter's state in the coordinator panel's status label. Notifications only post
 * the update to the display thread.
 */
final class StatusLabelUpdater implements ModelObserver
{
    private CoordinatorPanel panel;
    private final Label label;

    StatusLabelUpdater(CoordinatorPanel panel, Label label)
    {
        this.panel = panel;
        this.label = label;
    }

    public final void update(Observable observable, Object arg)
    {
        if (!panel.isDisposed())
        {
            panel.getDisplay().asyncExec(this);
        }
    }

    public final void run()
    {
        if (label.isDisposed())
        {
            return;
        }
        switch (panel.coordinatorSource.getState())
        {
            case Waiting:
                label.setText("Waiting");
                break;
            case Recruiting:
                label.setText("Recruiting");
                break;
            case Full:
                label.setText("Maximum hosts connected");
                break;
            case Finished:
                label.setText("Finished");
                break;
        }
    }
}
