/*
 * Observer that answers any notification by queuing a TextUpdater on the panel's display.
 */
package com.alvilia.imogen.builder.panel;

import java.util.Observable;
import java.util.Observer;

import org.eclipse.swt.widgets.Text;

final class OutputTextUpdater implements Observer
{
    /**
     * Package-visible so that TextUpdater can reach the panel through this field.
     */
    final CoordinatorPanel owner;
    private final Text outputText;

    OutputTextUpdater(CoordinatorPanel panel, Text outputText)
    {
        this.owner = panel;
        this.outputText = outputText;
    }

    public final void update(Observable o, Object arg)
    {
        // asyncExec returns at once and runs the update on the SWT UI thread, where widgets must
        // be used, whatever thread raised the notification.
        owner.getDisplay().asyncExec(new TextUpdater(this, outputText));
    }
}
