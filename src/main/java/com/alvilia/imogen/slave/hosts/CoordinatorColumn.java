/*
 * Column of width 140 showing the coordinator a host reports. A host without a coordinator gets an
 * empty string rather than whatever getCoordinator would return.
 */
package com.alvilia.imogen.slave.hosts;

import com.alvilia.imogen.slave.SlaveInfo;
import com.alvilia.imogen.ui.ColumnDefinition;

final class CoordinatorColumn extends ColumnDefinition {
    CoordinatorColumn(final HostTableViewer hostTableViewer, final String title, final int width) {
        super(title, 140);
    }

    @Override
    public final String getText(final Object element) {
        final SlaveInfo slaveInfo;
        slaveInfo = (SlaveInfo)element;
        if (slaveInfo.hasCoordinator()) {
            return slaveInfo.getCoordinator();
        } else {
            return "";
        }
    }
}
