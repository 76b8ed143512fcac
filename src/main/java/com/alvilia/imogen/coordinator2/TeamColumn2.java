package com.alvilia.imogen.coordinator2;

import com.alvilia.imogen.coordinator.Client;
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
        Client slave = (Client) o;
        return slave.getTeam();
    }
}
