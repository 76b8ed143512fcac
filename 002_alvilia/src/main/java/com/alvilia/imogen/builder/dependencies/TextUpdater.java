package com.alvilia.imogen.builder.dependencies;

import java.util.Observable;
import java.util.Observer;

import org.eclipse.swt.widgets.Text;

/**
 * Forwards observer updates to the display thread, because SWT widgets may only be touched there.
 */
final class TextUpdater implements Observer
{
    final TeamStatusPanel owner;
    private final Text outputText;

    TextUpdater(TeamStatusPanel this$0, Text outputText)
    {
        this.owner = this$0;
        this.outputText = outputText;
    }

    public final void update(Observable o, Object arg)
    {
        owner.getDisplay().asyncExec(new OutputTextUpdater(this, outputText));
    }
}
