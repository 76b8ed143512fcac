/*
 * Table column that shows "Yes" or "No" depending on whether each ToolPackage row is valid.
 */
package com.alvilia.imogen.builder.dependencies;

import com.alvilia.imogen.ToolPackage;
import com.alvilia.imogen.ui.ColumnSpec;

final class ConfigEnabledColumn extends ColumnSpec {
  ConfigEnabledColumn(JobTable table, String string, int i) {
    super(string, 80);
  }

  @Override
  public final String getText(Object object) {
    // Rows must be ToolPackage instances, or the cast fails.
    ToolPackage config = (ToolPackage)object;
    return config.isValid() ? "Yes" : "No";
  }
}
