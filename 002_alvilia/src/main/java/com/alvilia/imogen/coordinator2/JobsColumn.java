package com.alvilia.imogen.coordinator2;

import com.alvilia.imogen.coordinator.ClientConnection;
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
        ClientConnection client = (ClientConnection) o;
        return client.getJobCount();
    }
    
    @Override
    public final String getText(Object o) {
        ClientConnection client = (ClientConnection) o;
        return new StringBuilder().append(client.getJobCount()).toString();
    }
}
