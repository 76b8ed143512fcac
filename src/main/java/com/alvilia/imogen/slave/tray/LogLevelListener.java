package com.alvilia.imogen.slave.tray;

import org.apache.log4j.Logger;
import org.apache.log4j.Level;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.MenuItem;

/**
 * Listens for logging actions from the tray area.
 */
final class LogLevelListener extends SelectionAdapter {
    
    /**
     * Fixed per radio item; selecting the item applies this level.
     */
    private final Level level;
    
    LogLevelListener(TrayIcon owner, Level level) {
        this.level = level;
    } 
    
    /**
     * Sets the root logger's level to the selected one.
     */
    public final void widgetSelected(SelectionEvent e) {
        if (e.widget instanceof MenuItem && !((MenuItem) e.widget).getSelection()) {
            return;
        }
        Logger.getRootLogger().setLevel(level);  
    }
}
