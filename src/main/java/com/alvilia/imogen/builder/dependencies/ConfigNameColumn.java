/*
 * Table column that shows the team of each ToolPackage row.
 */
package com.alvilia.imogen.builder.dependencies;

import com.alvilia.imogen.ToolPackage;
import com.alvilia.imogen.ui.ColumnSpec;

final class ConfigNameColumn extends ColumnSpec {
  ConfigNameColumn(JobTable table, String string, int i) {
    super(string, 50);
  }

  @Override
  public final String getText(Object object) {
    // Rows must be ToolPackage instances, or the cast fails.
    ToolPackage config = (ToolPackage)object;
    return config.getTeam();
  }
}
