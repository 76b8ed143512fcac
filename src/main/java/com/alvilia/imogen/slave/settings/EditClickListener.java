/*
 * Handles a double-click on an option row. It refuses options fixed by the configuration, flips
 * Boolean options in place, and opens OptionEditDialog for every other type. It then refreshes the
 * row so OptionsTab shows the new user setting. Only the first selected entry is handled.
 */
package com.alvilia.imogen.slave.settings;

import com.alvilia.imogen.GlobalOptions;

import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.dialogs.MessageDialog;

final class EditClickListener implements org.eclipse.jface.viewers.IDoubleClickListener {
  private final ControlPanel panel;
  private final org.eclipse.jface.viewers.TableViewer table;

  EditClickListener(OptionsTab optionsTab, ControlPanel panel, org.eclipse.jface.viewers.TableViewer viewer) {
    this.panel = panel;
    this.table = viewer;
  }

  public final void doubleClick(DoubleClickEvent event) {
    if (!event.getSelection().isEmpty()) {
      OptionEntry entry = (OptionEntry) ((IStructuredSelection) event.getSelection()).getFirstElement();
      // OptionsTab shows a configuration value in place of any user value, so keys that the
      // configuration sets are refused here.
      if (panel.getConfiguration() != null
          && panel.getConfiguration().getValue(entry.getKey()) != null) {
        MessageDialog.openError(panel.getShell(), entry.getKey() + " Not Editable",
            "This option is not editable as it is specified by the configuration script\n"
                + "'" + GlobalOptions.getInstance().getConfigurationURL() + "'.\n\n"
                + "Either edit this script or disable the configuration URL option.");
        return;
      }
      // Edits in the builder section do not mark the panel dirty.
      if (entry.section.equals("slave") || entry.section.equals("global")) {
        panel.markDirty();
      }
      if (entry.option.getType() == Boolean.class) {
        String value = panel.getOptions().getValue(entry.getKey());
        // With no user value, the option's current state is its default.
        if (value == null) {
          value = entry.value;
        }
        String toggled = value.equalsIgnoreCase("true") ? "false" : "true";
        // Example: the default is "false" and there is no user value, so toggled is "true" and it
        // is stored. The next double-click reads "true", so toggled is "false", which equals the
        // default, and the key is reset.
        if (entry.value.equalsIgnoreCase(toggled)) {
          panel.getOptions().resetValue(entry.getKey(), entry.value);
        } else {
          panel.getOptions().putValue(entry.getKey(), toggled);
        }
        table.refresh(entry);
        return;
      }
      OptionEditDialog dialog = new OptionEditDialog(panel.getShell(), panel.getOptions(), entry);
      // Zero is the JFace OK return code. On Cancel, okPressed has not written the settings, so
      // there is nothing to refresh.
      if (dialog.open() == 0) {
        table.refresh(entry);
      }
    }
  }
}
