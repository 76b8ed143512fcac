package com.alvilia.imogen.coordinator2;

import com.alvilia.imogen.coordinator.Client;
import com.alvilia.imogen.ui.ColumnSpec;
import com.alvilia.imogen.utils.StringMap;

final class StatusColumn extends ColumnSpec {
    StatusColumn(SlaveTable table, String name, int width) {
        super(name, 200);
    }
    
    /**
     * Checks run in priority order: stale, then a connected client, then the sleeping, paused and
     * disabled flags, then ready. Keep this order in step with StatusIconColumn2.
     */
    @Override
    public final String getText(Object o) {
        Client slave = (Client) o;
        
        if (slave.isTimedOut()) {
            return "Warning: Timing Out";
        }
        else if (slave.getSlave() != null) {
            return new StringBuilder("Connected to ").append(
                    slave.getSlave().describe()).toString();
        }
        else {
            StringMap settings = slave.getInfo();
            if (settings != null) {
                // A flag counts as set when its key is present, whatever its value.
                if (settings.getString("sleeping", null) != null) {
                    return "Sleeping";
                }
                if (settings.getString("paused", null) != null) {
                    return "Paused";
                }
                if (settings.getString("disabled", null) != null) {
                    // Shows the stored error text, or "Slave disabled" when no error is stored.
                    return new StringBuilder("Error: ").append(
                            settings.getString("error", "Slave disabled"))
                            .toString();
                }
            }
            if (slave.isActive()) {
                return "Ready";
            }
            else {
                return "Not Ready";
            }
        }
    }
}
