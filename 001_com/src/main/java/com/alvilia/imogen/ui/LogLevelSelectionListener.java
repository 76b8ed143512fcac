package com.alvilia.imogen.ui;

import org.apache.log4j.h;
import org.apache.log4j.p;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class LogLevelSelectionListener extends SelectionAdapter
{
    private final p level;

    LogLevelSelectionListener( p level )
    {
        this.level = level;
    }

    /**
     * Applies the level fixed when this listener was created; the listener holds no other state.
     */
    public final void widgetSelected( SelectionEvent event )
    {
        h.a().a( level );
    }
}
