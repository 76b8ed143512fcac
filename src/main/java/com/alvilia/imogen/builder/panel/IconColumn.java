/*
 * Icon-only column for workers that returns no text and picks an image from the owning panel's
 * icons; the title and width value 32 go to the superclass, and def and left are ignored.
 */
package com.alvilia.imogen.builder.panel;

import com.alvilia.imogen.builder.remote.WorkerInfo;
import com.alvilia.imogen.ui.ColumnDefinition;

import org.eclipse.swt.graphics.Image;

final class IconColumn
    extends ColumnDefinition
{
  private WorkerTablePanel owner;
  
  IconColumn(WorkerTablePanel owner, String title, int def, boolean left)
  {
    super(title, 32, false);
    this.owner = owner;
  }
  
  @Override
  public String getText(Object data)
  {
    return null;
  }
  
  @Override
  public Image getImage(Object data)
  {
    WorkerInfo worker = (WorkerInfo)data;
    // The order of checks matters: no tasks gives no icon, and all-idle is tested before expired,
    // so an idle, expired worker shows the pending icon.
    if (worker.getTaskCount() == 0) {
      return null;
    }
    if (worker.isAllIdle()) {
      return this.owner.pendingIcon;
    }
    if (worker.isExpired()) {
      return this.owner.errorIcon;
    }
    return this.owner.runningIcon;
  }
}
