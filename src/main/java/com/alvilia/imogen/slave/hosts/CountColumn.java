/*
 * Column of width 60 showing CPU counts: the count over a maximum when one is known, and an empty
 * cell for hosts without a version.
 */
package com.alvilia.imogen.slave.hosts;

import com.alvilia.imogen.slave.SlaveInfo;
import com.alvilia.imogen.ui.ColumnDefinition;

final class CountColumn extends ColumnDefinition {
    CountColumn(final HostTableViewer hostTableViewer, final String title, final int width) {
        super(title, 60);
    }

    /**
     * Sorts numerically by CPU count, so 10 follows 9, unlike a text sort of "10/16" against "9".
     * Hosts without a version still sort by their count.
     */
    @Override
    public final Comparable getSortValue(final Object element) {
        final SlaveInfo slaveInfo;
        slaveInfo = (SlaveInfo)element;
        return new Integer(slaveInfo.getCpus());
    }

    @Override
    public final String getText(final Object element) {
        final SlaveInfo slaveInfo;
        slaveInfo = (SlaveInfo)element;
        if (slaveInfo.hasVersion()) {
            // -1 means no maximum: 4 CPUs with a maximum of 8 shows "4/8", while 4 with -1 shows
            // "4".
            if (slaveInfo.getMaxCpus() != -1) {
                return slaveInfo.getCpus() + "/" + slaveInfo.getMaxCpus();
            } else {
                return slaveInfo.getCpus() + "";
            }
        } else {
            return "";
        }
    }
}
