package com.alvilia.imogen.coordinator2;

import com.alvilia.imogen.coordinator.SlaveConnection;
import com.alvilia.imogen.ui.ColumnSpec;

/**
 * Team column of SlaveTable; the text is the team the slave reports.
 */
final class TeamColumn2 extends ColumnSpec {
    TeamColumn2(SlaveTable table, String title, int width) {
        super(title, 60);
    }
    
    @Override
    public final String getText(Object o) {
        SlaveConnection slave = (SlaveConnection) o;
        return slave.getTeam();
    }
}
