package com.alvilia.imogen.ui.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * A button beside the "Memory Used" gauge that frees unused memory: pressing it runs the garbage
 * collector, and the gauge shows the result at its next update.
 */
public final class MemoryControl extends SelectionAdapter
{
    public MemoryControl(Composite parent)
    {
        Button button = new Button(parent, SWT.PUSH);
        button.setText("Free");
        button.setToolTipText("Free unused memory");
        button.addSelectionListener(this);
    }

    public final void widgetSelected(SelectionEvent event)
    {
        System.gc();
    }
}
