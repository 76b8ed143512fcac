/*
 * Shows each host's CPU speed in GHz with two decimals and sorts by the raw integer speed.
 */
package com.alvilia.imogen.slave.hosts;

import com.alvilia.imogen.slave.SlaveInfo;
import com.alvilia.imogen.ui.ColumnDefinition;

final class SpeedColumn extends ColumnDefinition {
    SpeedColumn(final HostTableViewer hostTableViewer, final String title, final int width) {
        // The width argument is ignored, so the column is always 60 wide.
        super(title, 60);
    }

    @Override
    public final Comparable getSortValue(final Object element) {
        final SlaveInfo slaveInfo;
        slaveInfo = (SlaveInfo)element;
        // Sorting compares the raw integer, so rows with a zero speed, whose cells are blank,
        // still take part in the order.
        return new Integer(slaveInfo.getCpuSpeed());
    }

    @Override
    public final String getText(final Object element) {
        final SlaveInfo slaveInfo;
        final int speed;
        slaveInfo = (SlaveInfo)element;
        speed = slaveInfo.getCpuSpeed();
        if (speed != 0) {
            // Speed is divided by 1000 for GHz, so 2400 shows "2.40 GHz". The decimal separator
            // follows the default locale.
            return String.format("%.02f GHz", (float)speed / 1000);
        } else {
            return "";
        }
    }
}
