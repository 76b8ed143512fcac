package com.alvilia.imogen.builder.analysis;

import com.alvilia.imogen.ui.ColumnDefinition;
import com.alvilia.imogen.ui.Images;
import com.alvilia.imogen.ui.ObservableTable;
import com.alvilia.util.ObservableList;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

/**
 * Defines the columns for a {@link PeerList}.
 */
public abstract class PeerTableBase extends ObservableTable
{
  Image statusIcon;

  {
    // This initialiser runs before any subclass constructor body or field initialiser, so
    // isAvailableTable() must not rely on subclass state.
    statusIcon = Images.loadImage(isAvailableTable() ? "lightbulb.png"
        : "lightbulb_off.png");
  }

  public PeerTableBase(Composite parent, int style, ObservableList list)
  {
    super(parent, list, style);
  }

  /**
   * Defines the columns.
   *
   * @return The list of new columns.
   */
  @Override
  protected final ColumnDefinition[] createColumns()
  {
    // Column order is fixed and only the last column depends on isAvailableTable(); each column class
    // sets its own width, not the number passed here.
    ColumnDefinition[] items = new ColumnDefinition[5];
    items[0] = new IconColumn(this, "", 32, false);
    items[1] = new AddressColumn(this, "Address", 180);
    items[2] = new NameColumn(this, "Version", 100);
    items[3] = new OsColumn(this, "OS", 80);

    if (isAvailableTable())
    {
      items[4] = new ToolsColumn(this, "Tools", 150);
    }
    else
    {
      items[4] = new ExcuseColumn(this, "Excuse", 300);
    }

    return items;
  }

  /**
   * Is provided by subclasses.
   *
   * @return <code>true</code> for the lit icon and a tools column,
   *         <code>false</code> for the unlit icon and an excuse column.
   */
  protected abstract boolean isAvailableTable();

}
