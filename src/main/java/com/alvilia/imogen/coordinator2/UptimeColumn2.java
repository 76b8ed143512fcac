package com.alvilia.imogen.coordinator2;

import com.alvilia.util.Formats;
import com.alvilia.imogen.coordinator.Client;
import com.alvilia.imogen.ui.ColumnSpec;

final class UptimeColumn2 extends ColumnSpec {
    UptimeColumn2(SlaveTable table, String title, int width) {
        super(title, 60);
    }
    
    /**
     * Sorts on raw uptime, so longer-running slaves order correctly. Only the cell text goes
     * through formatDuration.
     */
    @Override
    public final Comparable getSortKey(Object o) {
        Client slave = (Client) o;
        return slave.getUptime();
    }
    
    @Override
    public final String getText(Object o) {
        Client slave = (Client) o;
        return Formats.shortDuration(slave.getUptime());
    }
}
