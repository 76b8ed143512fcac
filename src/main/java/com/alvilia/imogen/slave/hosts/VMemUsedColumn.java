/*
 * Shows a host's used and total virtual memory in one cell and sorts by the used figure only.
 */
package com.alvilia.imogen.slave.hosts;

import com.alvilia.imogen.slave.SlaveInfo;
import com.alvilia.imogen.ui.ColumnDefinition;
import com.alvilia.util.Formats;

final class VMemUsedColumn extends ColumnDefinition {
    VMemUsedColumn(final HostTableViewer hostTableViewer, final String title, final int width) {
        // The width argument is ignored, so every instance is 120 wide.
        super(title, 120);
    }

    @Override
    public final Comparable getSortValue(final Object element) {
        final SlaveInfo slaveInfo;
        slaveInfo = (SlaveInfo)element;
        // The total plays no part in sorting, so rows with blank cells still order by their used
        // amount.
        return slaveInfo.getUsedVirtualMemory();
    }

    @Override
    public final String getText(final Object element) {
        final SlaveInfo slaveInfo;
        slaveInfo = (SlaveInfo)element;
        // A total of zero means no figures are shown, and the cell is empty.
        if (slaveInfo.getTotalVirtualMemory() != 0) {
            // Both values pass through the same byte formatter and are joined as used, a slash,
            // then total.
            return Formats.formatSignedBytes(slaveInfo.getUsedVirtualMemory()) + "/"
                    + Formats.formatSignedBytes(slaveInfo.getTotalVirtualMemory());
        } else {
            return "";
        }
    }
}
