/*
 * Icon-only column of width 24 that picks one of the viewer's four status images for each host.
 */
package com.alvilia.imogen.slave.hosts;

import com.alvilia.imogen.slave.SlaveInfo;
import com.alvilia.imogen.ui.ColumnDefinition;

import org.eclipse.swt.graphics.Image;

final class StatusIconColumn extends ColumnDefinition {
    private HostTableViewer tableViewer;

    StatusIconColumn(final HostTableViewer hostTableViewer, final String title, final int width) {
        super(title, 24);
        this.tableViewer = hostTableViewer;
    }

    /**
     * Checks run in order. No version gives offImage whatever else is set. With a version,
     * blacklisting wins over having a coordinator, which gives addImage; otherwise the result is
     * onImage.
     */
    private Image iconFor(final SlaveInfo slaveInfo) {
        if (slaveInfo.hasVersion()) {
            if (slaveInfo.isBlacklisted()) {
                return this.tableViewer.crossImage;
            }
            if (slaveInfo.hasCoordinator()) {
                return this.tableViewer.addImage;
            } else {
                return this.tableViewer.onImage;
            }
        } else {
            return this.tableViewer.offImage;
        }
    }

    @Override
    public final Comparable getSortValue(final Object element) {
        final SlaveInfo slaveInfo;
        slaveInfo = (SlaveInfo)element;
        return this.iconFor(slaveInfo).toString();
    }

    @Override
    public final String getText(final Object element) {
        // Null text: this column shows only the image from getImage.
        return null;
    }

    @Override
    public final Image getImage(final Object element) {
        final SlaveInfo slaveInfo;
        slaveInfo = (SlaveInfo)element;
        return this.iconFor(slaveInfo);
    }
}
