package com.alvilia.imogen.slave.settings;

import org.a.a.a.K;
import org.a.a.a.am;
import org.a.a.a.bh;
import org.a.a.a.bn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * A tab containing a single table with the options.
 * 
 */
public final class OptionsTab extends org.a.a.a.c implements am, bn {
  /**
   * Each row is an OptionEntry: column 0 shows the title, column 1 the effective user setting and
   * column 2 the default.
   */
  private final ControlPanel panel;

  public OptionsTab(ControlPanel panel, TabFolder parent, String title, OptionList optionList) {
    this.panel = panel;
    TabItem tab = new TabItem(parent, SWT.NONE);
    tab.setText(title);
    Composite composite = new Composite(parent, SWT.BORDER);

    GridLayout gridLayout = new GridLayout();
    gridLayout.numColumns = 5;
    gridLayout.makeColumnsEqualWidth = true;
    composite.setLayout(gridLayout);

    org.a.a.a.j viewer = new org.a.a.a.j(parent, SWT.BORDER | SWT.FULL_SELECTION);

    viewer.a((K) this);
    viewer.a((bh) this);
    viewer.a(new EditClickListener(this, panel, viewer));
    viewer.a(new SelectionChangedListener(this, panel));

    Table table = (Table) viewer.b();
    table.setHeaderVisible(true);

    TableColumn nameColumn = new TableColumn(table, SWT.NONE);
    nameColumn.setText("Option");
    nameColumn.setWidth(200);
    nameColumn.setResizable(true);

    TableColumn columnProperty = new TableColumn(table, SWT.NONE);
    columnProperty.setText("User Setting");
    columnProperty.setWidth(200);
    columnProperty.setResizable(true);

    TableColumn columnValue = new TableColumn(table, SWT.NONE);
    columnValue.setText("Default");
    columnValue.setWidth(140);
    columnValue.setResizable(true);

    composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    table.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.FILL_VERTICAL));
    viewer.n(optionList);
    tab.setControl(table);
  }

  /**
   * Column 1 icon. The wrench marks a user value and the lock a value fixed by the configuration.
   * The user check runs first, so a key set in both places shows the wrench.
   */
  public final Image b(Object element, int columnIndex) {
    OptionEntry entry = (OptionEntry) element;

    if (columnIndex == 1 && panel.getOptions().get(entry.getKey()) != null) {
      return panel.getToolIcon();
    }

    if (columnIndex == 1 && panel.getConfiguration() != null
        && panel.getConfiguration().get(entry.getKey()) != null) {
      return panel.getLockIcon();
    }

    return null;
  }

  public final String a(Object element, int columnIndex) {
    OptionEntry entry = (OptionEntry) element;

    switch (columnIndex) {
      case 0:
        return entry.option.getTitle();

      // The configuration value wins over the user value, matching the lock and gray text. The
      // cell is empty when neither sets the key.
      case 1:
        if (panel.getConfiguration() != null && panel.getConfiguration().get(entry.getKey()) != null) {
          return panel.getConfiguration().get(entry.getKey());
        }

        if (panel.getOptions().get(entry.getKey()) != null) {
          return panel.getOptions().get(entry.getKey());
        }

        return "";

      case 2:
        if (entry.value != null) {
          return entry.value;
        }

        return "";

      default:
        return "?";
    }
  }

  @Override
  public final Color c(Object element) {
    OptionEntry entry = (OptionEntry) element;
    if (panel.getConfiguration() != null && panel.getConfiguration().get(entry.getKey()) != null) {
      return panel.getGrayColor();
    }
    return super.c(element);
  }

  /**
   * The input is the OptionList given to the constructor, and its entries become the rows.
   */
  public final Object[] d(Object element) {
    return ((OptionList) element).getEntries().toArray();
  }

  public final void a_(Object element) {
  }
}
