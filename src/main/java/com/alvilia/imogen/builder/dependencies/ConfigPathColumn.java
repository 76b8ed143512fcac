/*
 * Table column that shows the identifier of each ToolPackage row.
 */
package com.alvilia.imogen.builder.dependencies;

import com.alvilia.imogen.ToolPackage;
import com.alvilia.imogen.ui.ColumnSpec;

final class ConfigPathColumn extends ColumnSpec {
  ConfigPathColumn(JobTable table, String string, int i) {
    super(string, 350);
  }

  @Override
  public final String getText(Object object) {
    // Rows must be ToolPackage instances, or the cast fails.
    ToolPackage config = (ToolPackage)object;
    return config.getIdentifier();
  }
}
