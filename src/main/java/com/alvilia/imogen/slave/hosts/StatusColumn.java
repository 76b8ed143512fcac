/*
 * Column of width 200 showing each host's status text exactly as SlaveInfo returns it.
 */
package com.alvilia.imogen.slave.hosts;

import com.alvilia.imogen.slave.SlaveInfo;
import com.alvilia.imogen.ui.ColumnDefinition;

final class StatusColumn extends ColumnDefinition {
    StatusColumn(final HostTableViewer hostTableViewer, final String title, final int width) {
        super(title, 200);
    }

    @Override
    public final String getText(final Object element) {
        final SlaveInfo slaveInfo;
        slaveInfo = (SlaveInfo)element;
        return slaveInfo.getStatus();
    }
}
