/*
 * Table column, 180 wide, that shows the full name of the host behind each row's worker.
 */
package com.alvilia.imogen.builder.analysis;

import com.alvilia.imogen.builder.remote.WorkerInfo;
import com.alvilia.imogen.ui.ColumnDefinition;

final class AddressColumn extends ColumnDefinition
{
  AddressColumn(PeerTableBase browser, String name, int fraction)
  {
    super(name, 180);
  }

  @Override
  public final String getText(Object slot)
  {
    // Every row object must be a WorkerInfo, or this cast throws ClassCastException.
    WorkerInfo worker = (WorkerInfo)slot;
    return worker.getHost().getFullName();
  }

}
