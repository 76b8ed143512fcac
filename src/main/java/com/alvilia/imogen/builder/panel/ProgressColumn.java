/*
 * Shows a build's progress as a percentage, for example 42 becomes "42 %", and -1 becomes "-";
 * width value 80, other arguments ignored.
 */
package com.alvilia.imogen.builder.panel;

import com.alvilia.imogen.builder.remote.BuildInfo;
import com.alvilia.imogen.ui.ColumnDefinition;

final class ProgressColumn
    extends ColumnDefinition
{
  ProgressColumn(JobsView jobsView, String title, int def)
  {
    super(title, 80);
  }
  
  @Override
  public String getText(Object data)
  {
    BuildInfo info = (BuildInfo)data;
    int progress = info.getProgress();
    if (progress == -1) {
      return "-";
    }
    return progress + " %";
  }
}
