/*
 * Column with a width value of 180 showing each build's name; the jobs view and def arguments are
 * ignored.
 */
package com.alvilia.imogen.builder.panel;

import com.alvilia.imogen.builder.remote.BuildInfo;
import com.alvilia.imogen.ui.ColumnDefinition;

final class TitleColumn2 extends ColumnDefinition {
  TitleColumn2(JobsView jobsView, String title, int def) {
    super(title, 180);
  }

  @Override
  public String getText(Object data) {
    BuildInfo info = (BuildInfo) data;
    return info.getName();
  }
}
