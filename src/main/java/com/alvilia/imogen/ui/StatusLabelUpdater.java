/*
 * Runnable that writes a page view's status text and pending-work count into a label.
 */
package com.alvilia.imogen.ui;

import org.eclipse.swt.widgets.Label;

final class StatusLabelUpdater implements Runnable
{
    private Label label;
    private AbstractPageView controller;

    StatusLabelUpdater( AbstractPageView controller, Label label )
    {
        this.controller = controller;
        this.label = label;
    }



    public final void run()
    {
        if ( !label.isDisposed() )
        {
            // Remaining work is maximum minus current. With maximum 10 and current 7, " (3 to do)"
            // is appended; one or zero remaining shows the text alone.
            int todo = controller.progressUpdater.maximum
                - controller.progressUpdater.current;
            if ( controller.statusText != null )
            {
                if ( todo < 2 )
                    label.setText( controller.statusText );
                else
                    label.setText( controller.statusText + " (" + todo
                        + " to do)" );
            }
        }
    }
}
