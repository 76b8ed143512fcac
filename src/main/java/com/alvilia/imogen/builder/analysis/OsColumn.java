/*
 * Column, 80 wide, showing the name reported by each row's WorkerInfo.
 */
package com.alvilia.imogen.builder.analysis;

import com.alvilia.imogen.builder.remote.WorkerInfo;
import com.alvilia.imogen.ui.ColumnDefinition;

final class OsColumn extends ColumnDefinition
{
  OsColumn(PeerTableBase browser, String name, int align)
  {
    super(name, 80);
  }

  @Override
  public final String getText(Object slot)
  {
    WorkerInfo worker = (WorkerInfo)slot;
    return worker.getName();
  }

}
