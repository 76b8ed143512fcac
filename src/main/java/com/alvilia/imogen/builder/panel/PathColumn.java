/*
 * Table column that fills each WorkerInfo row's cell with the string from the worker's
 * getToolNames.
 */
package com.alvilia.imogen.builder.panel;

import com.alvilia.imogen.builder.remote.WorkerInfo;
import com.alvilia.imogen.ui.ColumnDefinition;

final class PathColumn
    extends ColumnDefinition
{
  /**
   * The owner and def arguments are unused; only the title and the fixed value 300 reach
   * ColumnDefinition.
   */
  PathColumn(WorkerTablePanel owner, String title, int def)
  {
    super(title, 300);
  }
  
  @Override
  public String getText(Object data)
  {
    // Rows must be WorkerInfo; any other type throws ClassCastException.
    WorkerInfo worker = (WorkerInfo)data;
    return worker.getToolNames();
  }
}
