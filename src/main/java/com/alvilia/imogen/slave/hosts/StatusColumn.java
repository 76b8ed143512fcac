package com.alvilia.imogen.slave.hosts;

import com.alvilia.imogen.slave.SlaveInfo;
import com.alvilia.imogen.ui.ColumnDefinition;

/**
 * Shows each host's status text. Rows must be SlaveInfo, and the width is 200.
 */
final class StatusColumn extends ColumnDefinition {
    StatusColumn(final HostTableViewer hostTableViewer, final String string, final int i) {
        super(string, 200);
    }

    @Override
    public final String getText(final Object element) {
        final SlaveInfo slaveInfo;
        slaveInfo = (SlaveInfo)element;
        return slaveInfo.getStatus();
    }
}
