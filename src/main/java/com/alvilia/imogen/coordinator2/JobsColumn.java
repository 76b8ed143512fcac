package com.alvilia.imogen.coordinator2;

import com.alvilia.imogen.coordinator.Slave2;
import com.alvilia.imogen.ui.ColumnSpec;

final class JobsColumn extends ColumnSpec {
    JobsColumn(SlaveDetailTable table, String name, int width) {
        super(name, 60);
    }
    
    /**
     * The sort key is the numeric job count, so 10 sorts after 9. Comparing the text would put
     * "10" before "9".
     */
    @Override
    public final Comparable getSortKey(Object o) {
        Slave2 client = (Slave2) o;
        return client.getJobCount();
    }
    
    @Override
    public final String getText(Object o) {
        Slave2 client = (Slave2) o;
        return new StringBuilder().append(client.getJobCount()).toString();
    }
}
