/*
 * Table column that shows the name of each ToolPackage row.
 */
package com.alvilia.imogen.builder.dependencies;

import com.alvilia.imogen.ToolPackage;
import com.alvilia.imogen.ui.ColumnSpec;

final class ConfigOwnerColumn extends ColumnSpec {
  ConfigOwnerColumn(JobTable table, String string, int i) {
    super(string, 100);
  }

  @Override
  public final String getText(Object object) {
    // Rows must be ToolPackage instances, or the cast fails.
    ToolPackage config = (ToolPackage)object;
    return config.getName();
  }
}
