/*
 * One option group shown as a JFace table. The tab acts as both the content provider and the label
 * provider for its viewer. The three columns show the display name, the effective user setting and
 * the default. Values fixed by the configuration take precedence over user values and are drawn in
 * gray with a lock icon. Double-clicks go to EditClickListener, which edits through the
 * ControlPanel's settings maps that these methods read.
 */
package com.alvilia.imogen.slave.settings;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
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
public final class OptionsTab extends org.eclipse.jface.viewers.ColumnLabelProvider implements IStructuredContentProvider, ITableLabelProvider {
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

    // The viewer's table is a child of the TabFolder, so setControl below accepts it.
    org.eclipse.jface.viewers.TableViewer viewer = new org.eclipse.jface.viewers.TableViewer(parent, SWT.BORDER | SWT.FULL_SELECTION);

    // Both providers must be set before setInput, which calls getElements.
    viewer.setContentProvider(this);
    viewer.setLabelProvider(this);
    viewer.addDoubleClickListener(new EditClickListener(this, panel, viewer));
    viewer.addSelectionChangedListener(new SelectionChangedListener(this, panel));

    Table table = (Table) viewer.getControl();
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
    // Triggers getElements with this OptionList to fill the rows.
    viewer.setInput(optionList);
    tab.setControl(table);
  }

  /**
   * Column 1 icon. The wrench marks a user value and the lock a value fixed by the configuration.
   * The configuration check runs first, so a key set in both places shows the lock.
   */
  public final Image getColumnImage(Object element, int columnIndex) {
    OptionEntry entry = (OptionEntry) element;

    if (columnIndex == 1 && panel.getConfiguration() != null
        && panel.getConfiguration().getValue(entry.getKey()) != null) {
      return panel.getLockIcon();
    }

    if (columnIndex == 1 && panel.getOptions().getValue(entry.getKey()) != null) {
      return panel.getToolIcon();
    }

    return null;
  }

  public final String getColumnText(Object element, int columnIndex) {
    OptionEntry entry = (OptionEntry) element;

    switch (columnIndex) {
      case 0:
        return entry.option.displayName();

      // Precedence: configuration value, then user value, then empty. For example, a key with user
      // value "9090" and no configuration value shows "9090".
      case 1:
        if (panel.getConfiguration() != null && panel.getConfiguration().getValue(entry.getKey()) != null) {
          return panel.getConfiguration().getValue(entry.getKey());
        }

        if (panel.getOptions().getValue(entry.getKey()) != null) {
          return panel.getOptions().getValue(entry.getKey());
        }

        return "";

      case 2:
        // A null default shows as an empty cell.
        if (entry.value != null) {
          return entry.value;
        }

        return "";

      default:
        return "?";
    }
  }

  @Override
  public final Color getForeground(Object element) {
    OptionEntry entry = (OptionEntry) element;
    if (panel.getConfiguration() != null && panel.getConfiguration().getValue(entry.getKey()) != null) {
      return panel.getGrayColor();
    }
    return super.getForeground(element);
  }

  public final Object[] getElements(Object element) {
    // The input must be an OptionList; the rows are an array built from its entries.
    return ((OptionList) element).getEntries().toArray();
  }

  /**
   * Left empty because the input is set once in the constructor.
   */
  public final void inputChanged(org.eclipse.jface.viewers.Viewer viewer, Object oldInput, Object element) {
  }
}
