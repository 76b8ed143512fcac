/*
 * Column of width 120 whose cell text is each host's name, taken straight from SlaveInfo with no
 * null check here.
 */
package com.alvilia.imogen.slave.hosts;

import com.alvilia.imogen.slave.SlaveInfo;
import com.alvilia.imogen.ui.ColumnDefinition;

final class HostColumn extends ColumnDefinition {
    HostColumn(final HostTableViewer hostTableViewer, final String title, final int width) {
        super(title, 120);
    }

    @Override
    public final String getText(final Object element) {
        final SlaveInfo slaveInfo;
        slaveInfo = (SlaveInfo)element;
        return slaveInfo.getName();
    }
}
