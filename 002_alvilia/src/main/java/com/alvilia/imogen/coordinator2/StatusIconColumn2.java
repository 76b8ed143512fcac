package com.alvilia.imogen.coordinator2;

import com.alvilia.imogen.coordinator.SlaveConnection;
import com.alvilia.imogen.ui.ColumnSpec;
import com.alvilia.imogen.utils.Settings;

import org.eclipse.swt.graphics.Image;

final class StatusIconColumn2 extends ColumnSpec {
    private SlaveTable table;
    
    StatusIconColumn2(SlaveTable table, String title, int width, boolean b) {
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
        SlaveConnection slave = (SlaveConnection) o;
        if (slave.isStale()) {
            return this.table.errorIcon;
        }
        else if (slave.getClient() != null) {
            return this.table.lightningIcon;
        }
        else if (slave.isReady()) {
            return this.table.acceptIcon;
        }
        else {
            Settings settings = slave.getInfo();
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
