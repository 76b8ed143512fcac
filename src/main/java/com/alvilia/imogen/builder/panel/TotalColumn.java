/*
 * Table column that shows each WorkerInfo row's failure count as decimal text.
 */
package com.alvilia.imogen.builder.panel;

import com.alvilia.imogen.builder.remote.WorkerInfo;
import com.alvilia.imogen.ui.ColumnDefinition;

final class TotalColumn
    extends ColumnDefinition
{
  /**
   * The owner and def arguments are unused; only the title and the fixed value 80 reach
   * ColumnDefinition.
   */
  TotalColumn(WorkerTablePanel owner, String title, int def)
  {
    super(title, 80);
  }
  
  @Override
  public String getText(Object data)
  {
    // Rows must be WorkerInfo; any other type throws ClassCastException.
    WorkerInfo worker = (WorkerInfo)data;
    // Concatenation with "" gives the decimal total, so 0 shows "0".
    return "" + worker.getFailures();
  }
}
