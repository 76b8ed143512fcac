/*
 * Selection listener that copies a check box's state into a DependencyTable's sorted flag and
 * redraws the table.
 */
package com.alvilia.imogen.builder.panel;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

final class CheckboxToggleListener extends SelectionAdapter
{
    private final DependencyTable options;
    private final Button checkBox;

    CheckboxToggleListener(DependencyWindow dependencyWindow, DependencyTable options, Button checkBox)
    {
        this.options = options;
        this.checkBox = checkBox;
    }

    @Override
    public final void widgetSelected(SelectionEvent evt)
    {
        // The flag is set first, so the refresh that follows already sees the new value.
        options.setSorted(this.checkBox.getSelection());
        options.refresh();
    }
}
