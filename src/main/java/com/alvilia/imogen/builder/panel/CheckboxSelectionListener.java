package com.alvilia.imogen.builder.panel;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

/**
 * Turns the sending of excuses on or off as the "Excuses" checkbox of the coordinator panel is
 * toggled.
 */
final class CheckboxSelectionListener extends SelectionAdapter
{
    private CoordinatorPanel panel;
    private final Button button;

    CheckboxSelectionListener(CoordinatorPanel panel, Button button)
    {
        this.panel = panel;
        this.button = button;
    }

    public final void widgetSelected(SelectionEvent event)
    {
        panel.coordinatorSource.getSettings().setFlag(button.getSelection());
    }
}
