package com.alvilia.imogen.ui;

import org.apache.log4j.Logger;
import org.apache.log4j.Level;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.MenuItem;

final class LogLevelSelectionListener extends SelectionAdapter
{
    private final Level level;

    LogLevelSelectionListener( Level level )
    {
        this.level = level;
    }

    /**
     * Applies the level fixed when this listener was created; the listener holds no other state.
     */
    public final void widgetSelected( SelectionEvent event )
    {
        // A radio item that is being deselected fires too; only the newly selected one applies.
        if ( event.widget instanceof MenuItem && !( (MenuItem) event.widget ).getSelection() )
            return;
        Logger.getRootLogger().setLevel( level );
    }
}
