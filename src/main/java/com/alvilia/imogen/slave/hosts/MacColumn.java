/*
 * Column of width 120 showing each host's MAC address string exactly as SlaveInfo returns it, with
 * no formatting here.
 */
package com.alvilia.imogen.slave.hosts;

import com.alvilia.imogen.slave.SlaveInfo;
import com.alvilia.imogen.ui.ColumnDefinition;

final class MacColumn extends ColumnDefinition {
    MacColumn(final HostTableViewer hostTableViewer, final String title, final int width) {
        super(title, 120);
    }

    @Override
    public final String getText(final Object element) {
        final SlaveInfo slaveInfo;
        slaveInfo = (SlaveInfo)element;
        return slaveInfo.getMacAddress();
    }
}
