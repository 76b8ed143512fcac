package com.alvilia.imogen.slave.settings;

import org.a.a.a.aU;
import org.a.a.a.br;
import org.a.a.a.bz;

final class SelectionChangedListener implements bz {
  private final ControlPanel panel;

  SelectionChangedListener(OptionsTab optionsTab, ControlPanel panel) {
    this.panel = panel;
  }

  public final void a(br event) {
    // Shows the selected entry's label in the status bar, or clears it.
    if (!event.a().e()) {
      OptionEntry entry = (OptionEntry) ((aU) event.a()).b();
      panel.getStatusLabel().setText(entry.option.getLabel());
    } else {
      panel.getStatusLabel().setText("");
    }
  }
}
