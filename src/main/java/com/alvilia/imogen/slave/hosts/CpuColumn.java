/*
 * Column of width 120 showing the host's CPU type with surrounding whitespace trimmed, or an empty
 * cell when the type is null.
 */
package com.alvilia.imogen.slave.hosts;

import com.alvilia.imogen.slave.SlaveInfo;
import com.alvilia.imogen.ui.ColumnDefinition;

final class CpuColumn extends ColumnDefinition {
    CpuColumn(final HostTableViewer hostTableViewer, final String title, final int width) {
        super(title, 120);
    }

    @Override
    public final String getText(final Object element) {
        final SlaveInfo slaveInfo;
        slaveInfo = (SlaveInfo)element;
        if (slaveInfo.getCpuType() != null) {
            return slaveInfo.getCpuType().trim();
        }
        return "";
    }
}
