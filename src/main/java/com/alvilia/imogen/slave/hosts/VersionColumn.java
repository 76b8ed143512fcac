/*
 * Column of width 60 showing each host's version string; several other columns leave their cells
 * empty when hasVersion is false.
 */
package com.alvilia.imogen.slave.hosts;

import com.alvilia.imogen.slave.SlaveInfo;
import com.alvilia.imogen.ui.ColumnDefinition;

final class VersionColumn extends ColumnDefinition {
    VersionColumn(final HostTableViewer hostTableViewer, final String title, final int width) {
        super(title, 60);
    }

    @Override
    public final String getText(final Object element) {
        final SlaveInfo slaveInfo;
        slaveInfo = (SlaveInfo)element;
        return slaveInfo.getVersion();
    }
}
