package com.alvilia.imogen.builder.panel;

import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Watches the recruiter's messages. On each change it appends, on the display thread, the messages
 * not shown yet to the panel's text box, and shows for each coordinator whether it is connected.
 */
final class OutputTextUpdater implements Observer, Runnable
{
    private CoordinatorPanel panel;
    private final Text text;

    OutputTextUpdater(CoordinatorPanel panel, Text text)
    {
        this.panel = panel;
        this.text = text;
    }

    public final void update(Observable observable, Object arg)
    {
        // Skipped once the panel is gone, since the display may be disposed then.
        if (!panel.isDisposed())
        {
            panel.getDisplay().asyncExec(this);
        }
    }

    public final void run()
    {
        if (text.isDisposed())
        {
            return;
        }
        // Only messages past the lines already shown are appended, so none is repeated.
        List messages = panel.coordinatorSource.getMessages();
        int shown = text.getLineCount() - 1;
        while (shown < messages.size())
        {
            text.append((String) messages.get(shown));
            text.append("\n");
            shown++;
        }

        for (Iterator i = panel.coordinatorSource.getCoordinators().iterator(); i.hasNext();)
        {
            String name = (String) i.next();
            Label label = (Label) panel.coordinatorLabels.get(name);
            if (label != null)
            {
                label.setText(panel.coordinatorSource.isConnected(name) ? "Connected" : "Disconnected");
            }
        }
    }
}
