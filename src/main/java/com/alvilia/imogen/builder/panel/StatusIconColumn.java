/*
 * Icon column for builds that returns no text: idle builds show the jobs view's hourglass image
 * and every other build shows its lightning image. The width value is 40, and def is ignored.
 */
package com.alvilia.imogen.builder.panel;

import com.alvilia.imogen.builder.remote.BuildInfo;
import com.alvilia.imogen.ui.ColumnDefinition;

import org.eclipse.swt.graphics.Image;

final class StatusIconColumn
    extends ColumnDefinition
{
  private JobsView jobsView;
  
  StatusIconColumn(JobsView jobsView, String title, int def)
  {
    super(title, 40);
    this.jobsView = jobsView;
  }
  
  @Override
  public String getText(Object data)
  {
    return null;
  }
  
  @Override
  public Image getImage(Object data)
  {
    BuildInfo info = (BuildInfo)data;
    if (info.isIdle()) {
      return this.jobsView.hourglassImage;
    }
    return this.jobsView.lightningImage;
  }
}
