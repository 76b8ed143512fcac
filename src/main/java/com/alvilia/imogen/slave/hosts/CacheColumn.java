/*
 * Column of width 80 showing a host's cache size, formatted by Formats.formatSignedBytes, or an
 * empty cell for hosts without a version.
 */
package com.alvilia.imogen.slave.hosts;

import com.alvilia.imogen.slave.SlaveInfo;
import com.alvilia.imogen.ui.ColumnDefinition;
import com.alvilia.util.Formats;

final class CacheColumn extends ColumnDefinition {
    CacheColumn(final HostTableViewer hostTableViewer, final String title, final int width) {
        super(title, 80);
    }

    @Override
    public final String getText(final Object element) {
        final SlaveInfo slaveInfo;
        slaveInfo = (SlaveInfo)element;
        if (slaveInfo.hasVersion()) {
            return Formats.formatSignedBytes(slaveInfo.getCache());
        } else {
            return "";
        }
    }
}
