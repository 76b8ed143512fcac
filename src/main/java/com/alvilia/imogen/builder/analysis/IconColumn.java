/*
 * Icon-only column, 32 wide, that shows the owning table's status icon and no text on every row.
 */
package com.alvilia.imogen.builder.analysis;

import com.alvilia.imogen.ui.ColumnDefinition;

import org.eclipse.swt.graphics.Image;

final class IconColumn extends ColumnDefinition
{
  private PeerTableBase table;

  IconColumn(PeerTableBase browser, String icon, int align, boolean fixed)
  {
    super(icon, 32, false);
    table = browser;
  }

  @Override
  public final String getText(Object slot)
  {
    return null;
  }

  @Override
  public final Image getImage(Object slot)
  {
    // Same image on every row; the table picks it once, when it is built.
    return table.statusIcon;
  }

}
