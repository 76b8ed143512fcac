/*
 * Supplies a peer table column whose cell text is each worker's tool names, taken from the row
 * object cast to WorkerInfo.
 */
package com.alvilia.imogen.builder.analysis;

import com.alvilia.imogen.builder.remote.WorkerInfo;
import com.alvilia.imogen.ui.ColumnDefinition;

/**
 * Shows each worker's tools; used when isAvailableTable() is true.
 */
final class ToolsColumn extends ColumnDefinition
{
  ToolsColumn(PeerTableBase browser, String name, int align)
  {
    // The width is always 150, whatever align is passed.
    super(name, 150);
  }

  @Override
  public final String getText(Object slot)
  {
    WorkerInfo worker = (WorkerInfo)slot;
    return worker.getToolNames();
  }

}
