package com.alvilia.imogen.slave.settings;

import com.alvilia.imogen.GlobalOptions;

import org.a.a.a.U;
import org.a.a.a.aU;
import org.a.a.c.q;

final class EditClickListener implements org.a.a.a.k {
  private final ControlPanel panel;
  private final org.a.a.a.j table;

  EditClickListener(OptionsTab optionsTab, ControlPanel panel, org.a.a.a.j viewer) {
    this.panel = panel;
    this.table = viewer;
  }

  public final void a(U event) {
    if (!event.a().e()) {
      OptionEntry entry = (OptionEntry) ((aU) event.a()).b();
      // Keys set by the configuration script cannot be edited here. The user gets a message and
      // nothing changes.
      if (panel.getConfiguration() != null
          && panel.getConfiguration().get(entry.getKey()) != null) {
        q.b(panel.getShell(), entry.getKey() + " Not Editable",
            "This option is not editable as it is specified by the configuration script\n"
                + "'" + GlobalOptions.getInstance().getConfigurationURL() + "'.\n\n"
                + "Either edit this script or disable the configuration URL option.");
        return;
      }
      // Only global and slave edits mark the panel dirty; builder edits do not.
      if (entry.section.equals("slave") || entry.section.equals("global")) {
        panel.markDirty();
      }
      // Booleans toggle in place without a dialog. Toggling back to the default calls reset
      // instead of storing it. For example, with default "true" and stored "false", a click resets
      // the key.
      if (entry.option.getType() == Boolean.class) {
        String value = panel.getOptions().get(entry.getKey());
        if (value == null) {
          value = entry.value;
        }
        String toggled = value.equalsIgnoreCase("true") ? "false" : "true";
        if (entry.value.equalsIgnoreCase(toggled)) {
          panel.getOptions().reset(entry.getKey(), entry.value);
        } else {
          panel.getOptions().put(entry.getKey(), toggled);
        }
        table.m(entry);
        return;
      }
      OptionEditDialog dialog = new OptionEditDialog(panel.getShell(), panel.getOptions(), entry);
      if (dialog.b() == 0) {
        table.m(entry);
      }
    }
  }
}
