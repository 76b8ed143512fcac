/*
 * Dialog for editing one OptionEntry. It shows the option name and its description split into
 * sentences. It creates a single editor widget chosen by the option's type and fills it from the
 * user setting or, when there is none, from the default. On OK it writes the editor's text back
 * into the settings map or removes the key. setValue only works after createDialogArea, because
 * that is where the type's widget is created.
 */
package com.alvilia.imogen.slave.settings;

import com.alvilia.collect.DefaultObservableList;
import com.alvilia.util.XmlLineList;
import com.alvilia.imogen.Settings2;
import com.alvilia.imogen.error.BuildException;
import com.alvilia.imogen.system.NetworkUtils;
import com.alvilia.imogen.ui.Images;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog presented to the user when editing an option.
 * 
 */
public final class OptionEditDialog extends Dialog {
  /**
   * Only the widget for the option's type is created and the others stay null, so the type
   * branches in createDialogArea, okPressed and setValue must agree.
   */
  private Combo valueCombo;
  /**
   * The type's widget; UseDefaultListener enables and disables it.
   */
  Control editor;
  private Label valueLabel;
  /**
   * The entry being edited; its value is the default that is shown when Use default is checked.
   */
  OptionEntry option;
  private Spinner spinner;
  private Text textField;
  Button useDefault;
  /**
   * The user settings map that okPressed writes to.
   */
  private Settings2 settings;
  /**
   * Set only for XmlLineList options.
   */
  private Table table;

  public OptionEditDialog(Shell parent, Settings2 settings, OptionEntry option) {
    super(parent);
    this.option = option;
    this.settings = settings;
  }

  @Override
  protected final Control createDialogArea(Composite parent) {
    getShell().setText(option.option.displayName());
    getShell().setImage(Images.getImogenIcon16());
    Composite composite = (Composite) super.createDialogArea(parent);

    GridLayout gridLayout = new GridLayout();
    gridLayout.numColumns = 2;
    composite.setLayout(gridLayout);

    Label optionLabel = new Label(composite, SWT.NONE);
    optionLabel.setText("Option:");

    valueLabel = new Label(composite, SWT.NONE);
    valueLabel.setText("--" + option.option.getName());

    // One description line per sentence
    XmlLineList helpLines = new XmlLineList();
    // Example: "Sets the port. Use 0 for any." splits into "Sets the port. " and "Use 0 for any.".
    // Text ending in ". " adds no empty last line.
    String rest = option.option.getCategory();
    int index;
    while ((index = rest.indexOf(". ")) != -1) {
      helpLines.add(rest.substring(0, index + 2));
      rest = rest.substring(index + 2);
    }
    if (rest.length() > 0) {
      helpLines.add(rest);
    }
    // Each line fills both grid columns. Only the first row's left cell reads "Description:", and
    // the others stay blank to keep the alignment.
    for (int i = 0; i < helpLines.size(); i++) {
      Label descriptionLabelName = new Label(composite, SWT.NONE);
      if (i == 0) {
        descriptionLabelName.setText("Description:");
      }

      Label descriptionLabelValue = new Label(composite, SWT.NONE);
      descriptionLabelValue.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
      descriptionLabelValue.setText(helpLines.get(i));
    }

    // The check box takes the left column of the row, with the editor to its right.
    useDefault = new Button(composite, SWT.CHECK);
    useDefault.setText("Use default");

    useDefault.addSelectionListener(new UseDefaultListener(this));

    if (option.option.getType() == Boolean.class) {
      valueCombo = new Combo(composite, SWT.READ_ONLY);
      valueCombo.add("true");
      valueCombo.add("false");
      editor = valueCombo;
    } else if (option.option.getType() == String.class) {
      textField = new Text(composite, SWT.BORDER);
      editor = textField;
    } else if (option.option.getType() == Integer.class) {
      spinner = new Spinner(composite, SWT.BORDER);
      // Keys ending in "Percent" are limited to 0 to 100. Other integers start from the spinner's
      // default minimum of 0 and go up to 10000.
      if (!option.getKey().endsWith("Percent")) {
        spinner.setMaximum(10000);
      } else {
        spinner.setMinimum(0);
        spinner.setMaximum(100);
      }
      editor = spinner;
    } else if (option.option.getType() == InetAddress.class) {
      valueCombo = new Combo(composite, SWT.READ_ONLY);
      // A read-only combo, so only local interface addresses can be picked.
      for (InetAddress address : NetworkUtils.getInterfaceAddresses()) {
        valueCombo.add(address.getHostAddress());
      }
      editor = valueCombo;
    } else if (option.option.getType() == XmlLineList.class) {
      Group group = new Group(composite, SWT.NONE);
      group.setLayout(new GridLayout());
      DefaultObservableList list = new DefaultObservableList();
      // The list starts with the "<New...>" placeholder row and is passed to ListEditor both as
      // the view's list and as the list the columns edit.
      list.add("<New...>");
      table = new ListEditor(this, group, list, list).getTable();
      GridData data = new GridData();
      data.heightHint = 120;
      table.setLayoutData(data);
      editor = table;
    } else {
      throw new BuildException("Unhandled class: " + option.option.getType());
    }

    // This replaces the table's layout data set above, so the list editor gets its 120-pixel
    // height here again.
    GridData data = new GridData(GridData.FILL_HORIZONTAL);
    if (option.option.getType() == XmlLineList.class) {
      data.heightHint = 120;
    }
    data.widthHint = 200;
    editor.setLayoutData(data);

    // When a user value exists, Use default is cleared and the editor is enabled with that value.
    // Otherwise the default is shown in a disabled editor.
    if (settings.getValue(option.getKey()) != null) {
      useDefault.setSelection(false);
      editor.setEnabled(true);
      setValue(settings.getValue(option.getKey()));
    } else {
      useDefault.setSelection(true);
      editor.setEnabled(false);
      setValue(option.value);
    }

    return composite;
  }

  @Override
  protected final void okPressed() {
    // With Use default checked the key is removed. Otherwise an empty value or one equal to the
    // default also removes the key.
    if (!useDefault.getSelection()) {
      String value = null;
      if (option.option.getType() == Boolean.class) {
        value = valueCombo.getText();
      } else if (option.option.getType() == String.class) {
        value = textField.getText();
      } else if (option.option.getType() == Integer.class) {
        value = spinner.getSelection() + "";
      } else if (option.option.getType() == InetAddress.class) {
        value = valueCombo.getText();
      } else if (option.option.getType() == XmlLineList.class) {
        XmlLineList list = new XmlLineList();
        for (TableItem item : table.getItems()) {
          // Skips the blanked "<New...>" row and any other empty row.
          if (item.getText().length() > 0) {
            list.add(item.getText());
          }
        }
        // setValue splits on the same comma, so the rows come back on reopening. An item that
        // contains a comma comes back as two rows.
        value = list.join(",");
      } else {
        throw new BuildException("Unhandled type " + option.option.getType());
      }

      // Example: with default "8080", entering "9090" stores the key, while entering "8080" or
      // leaving the field empty removes it.
      if (value != null && value.length() > 0 && !value.equals(option.value)) {
        settings.putValue(option.getKey(), value);
      } else {
        settings.removeValue(option.getKey());
      }
    } else {
      settings.removeValue(option.getKey());
    }

    // Closes the dialog with the OK return code that EditClickListener checks.
    super.okPressed();
  }

  /**
   * Returns 0 for null or non-numeric text, because Integer.parseInt throws NumberFormatException
   * in both cases. For example, "12a" gives 0.
   */
  private static int parseIntOrZero(String text) {
    try {
      return Integer.parseInt(text);
    } catch (NumberFormatException nfe) {
      return 0;
    }
  }

  /**
   * A host name or address literal becomes its address string. Null or an unresolvable name falls
   * back to NetworkUtils' cached address.
   */
  private static String resolveHost(String text) {
    try {
      if (text != null) {
        return InetAddress.getByName(text).getHostAddress();
      }
    } catch (UnknownHostException uhe) {
    }
    return NetworkUtils.getCachedAddress().getHostAddress();
  }

  void setValue(String value) {
    if (option.option.getType() == Boolean.class) {
      // With no value, false is shown.
      valueCombo.setText(value == null ? "false" : value);
    } else if (option.option.getType() == String.class) {
      textField.setText(value == null ? "" : value);
    } else if (option.option.getType() == Integer.class) {
      spinner.setSelection(parseIntOrZero(value));
    } else if (option.option.getType() == InetAddress.class) {
      valueCombo.setText(resolveHost(value));
    } else if (option.option.getType() == XmlLineList.class) {
      // Keeps the first row, the viewer's "<New...>" row through which items are added, and
      // drops the rows of any earlier call.
      table.clearAll();
      table.remove(1, table.getItemCount() - 1);
      if (value != null) {
        // Example: "a,b" gives the rows for "a" and "b" after the kept first row.
        for (String item : value.split(",")) {
          new TableItem(table, SWT.NONE).setText(item);
        }
      }
    } else {
      throw new BuildException("Unhandled type " + option.option.getType());
    }
  }
}
