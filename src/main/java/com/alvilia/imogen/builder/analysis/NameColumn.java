/*
 * Fills a 100-wide column with the version string reported by each row's worker.
 */
package com.alvilia.imogen.builder.analysis;

import com.alvilia.imogen.builder.remote.WorkerInfo;
import com.alvilia.imogen.ui.ColumnDefinition;

/**
 * Shows a worker's version.
 */
final class NameColumn extends ColumnDefinition
{
  NameColumn(PeerTableBase browser, String name, int align)
  {
    super(name, 100);
  }

  @Override
  public final String getText(Object slot)
  {
    // Each row must hold a WorkerInfo, or the cast fails.
    WorkerInfo worker = (WorkerInfo)slot;
    return worker.getVersion();
  }

}
