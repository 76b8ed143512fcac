/*
 * Shows each host's latency in milliseconds and sorts rows by the raw latency value.
 */
package com.alvilia.imogen.slave.hosts;

import com.alvilia.imogen.slave.SlaveInfo;
import com.alvilia.imogen.ui.ColumnDefinition;

final class PingColumn extends ColumnDefinition {
    PingColumn(final HostTableViewer hostTableViewer, final String title, final int width) {
        // The width argument is ignored, so the column is always 60 wide.
        super(title, 60);
    }

    @Override
    public final Comparable getSortValue(final Object element) {
        final SlaveInfo slaveInfo;
        slaveInfo = (SlaveInfo)element;
        // Sorting uses the latency even for hosts without a version, whose cells are blank.
        return slaveInfo.getLatency();
    }

    @Override
    public final String getText(final Object element) {
        final SlaveInfo slaveInfo;
        slaveInfo = (SlaveInfo)element;
        // Example: a latency of 12 shows as "12 ms". A host without a version shows nothing.
        if (slaveInfo.hasVersion()) {
            return String.valueOf(slaveInfo.getLatency()) + " ms";
        } else {
            return "";
        }
    }
}
