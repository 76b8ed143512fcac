/*
 * Column with a width value of 180 showing the short name of each worker's host; the owner and def
 * arguments are ignored.
 */
package com.alvilia.imogen.builder.panel;

import com.alvilia.imogen.builder.remote.WorkerInfo;
import com.alvilia.imogen.ui.ColumnDefinition;

final class ParentColumn
    extends ColumnDefinition
{
  ParentColumn(WorkerTablePanel owner, String title, int def)
  {
    super(title, 180);
  }
  
  @Override
  public String getText(Object data)
  {
    WorkerInfo worker = (WorkerInfo)data;
    return worker.getHost().getShortName();
  }
}
