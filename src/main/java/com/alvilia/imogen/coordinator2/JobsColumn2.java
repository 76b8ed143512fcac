package com.alvilia.imogen.coordinator2;

import com.alvilia.imogen.coordinator.Client;
import com.alvilia.imogen.ui.ColumnSpec;

final class JobsColumn2 extends ColumnSpec {
    JobsColumn2(SlaveTable table, String name, int width) {
        super(name, 60);
    }
    
    /**
     * A numeric sort key, so 10 jobs sort after 9. Comparing the text would reverse that order.
     */
    @Override
    public final Comparable getSortKey(Object o) {
        Client slave = (Client) o;
        return slave.getJobsDone();
    }
    
    @Override
    public final String getText(Object o) {
        Client slave = (Client) o;
        return new StringBuilder().append(slave.getJobsDone()).toString();
    }
}
