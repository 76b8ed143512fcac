package com.alvilia.imogen.coordinator2;

import com.alvilia.imogen.coordinator.Slave2;
import com.alvilia.imogen.ui.ColumnSpec;

import org.eclipse.swt.graphics.Image;

final class StatusIconColumn extends ColumnSpec {
    private SlaveDetailTable table;
    
    StatusIconColumn(SlaveDetailTable table, String name, int width, boolean sortable) {
        super(name, 32, false);
        this.table = table;
    }
    
    @Override
    public final String getText(Object o) {
        // Icon-only column, so the cell carries no text.
        return null;
    }
    
    @Override
    public final Image getImage(Object o) {
        Slave2 client = (Slave2) o;
        // Expired wins over everything else. Otherwise lightning shows while at least one slave is
        // assigned, and the hourglass shows when none is.
        if (client.isTimingOut()) {
            return table.errorIcon;
        }
        else {
            if (client.getClientCount() > 0) {
                return table.lightningIcon;
            }
            return table.hourglassIcon;
        }
    }
}
