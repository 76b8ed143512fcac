package com.alvilia.imogen.builder.analysis;

import com.alvilia.imogen.builder.remote.WorkerInfo;
import com.alvilia.imogen.ui.ColumnDefinition;

/**
 * Shows each worker's excuse text; used when isAvailableTable() is false.
 */
final class ExcuseColumn extends ColumnDefinition
{
  ExcuseColumn(PeerTableBase browser, String name, int align)
  {
    super(name, 300);
  }

  @Override
  public final String getText(Object slot)
  {
    WorkerInfo worker = (WorkerInfo)slot;
    return worker.getLabel();
  }

}
