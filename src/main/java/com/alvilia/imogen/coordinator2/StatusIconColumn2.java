package com.alvilia.imogen.coordinator2;

import com.alvilia.imogen.coordinator.Client;
import com.alvilia.imogen.ui.ColumnSpec;
import com.alvilia.imogen.utils.StringMap;

import org.eclipse.swt.graphics.Image;

final class StatusIconColumn2 extends ColumnSpec {
    private SlaveTable table;
    
    StatusIconColumn2(SlaveTable table, String title, int width, boolean sortable) {
        super(title, 32, false);
        this.table = table;
    }
    
    @Override
    public final String getText(Object o) {
        return null;
    }
    
    /**
     * Order differs from StatusColumn. A ready slave gets the accept icon before any sleeping,
     * paused or disabled flag is checked, so flag icons show only for slaves that are not ready.
     */
    @Override
    public final Image getImage(Object o) {
        Client slave = (Client) o;
        if (slave.isTimedOut()) {
            return this.table.errorIcon;
        }
        else if (slave.getSlave() != null) {
            return this.table.lightningIcon;
        }
        else if (slave.isActive()) {
            return this.table.acceptIcon;
        }
        else {
            StringMap settings = slave.getInfo();
            if (settings != null) {
                if (settings.getString("sleeping", null) != null) {
                    return this.table.hourglassIcon;
                }
                if (settings.getString("paused", null) != null) {
                    return this.table.pauseIcon;
                }
                if (settings.getString("disabled", null) != null) {
                    return this.table.warningIcon;
                }
            }
            // The off icon covers slaves that are not ready and have no info or no flag set.
            return this.table.offIcon;
        }
    }
}
