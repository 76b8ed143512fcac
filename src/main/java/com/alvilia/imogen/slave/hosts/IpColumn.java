/*
 * Column of width 100 showing the address text of the host's machine; getMachine must return a
 * non-null value for every row shown.
 */
package com.alvilia.imogen.slave.hosts;

import com.alvilia.imogen.slave.SlaveInfo;
import com.alvilia.imogen.ui.ColumnDefinition;

final class IpColumn extends ColumnDefinition {
    IpColumn(final HostTableViewer hostTableViewer, final String title, final int width) {
        super(title, 100);
    }

    @Override
    public final String getText(final Object element) {
        final SlaveInfo slaveInfo;
        slaveInfo = (SlaveInfo)element;
        return slaveInfo.getMachine().getAddressText();
    }
}
