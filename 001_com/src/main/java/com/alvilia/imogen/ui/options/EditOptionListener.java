package com.alvilia.imogen.ui.options;

import com.alvilia.imogen.GlobalOptions;

import org.a.a.a.U;
import org.a.a.a.aU;
import org.a.a.a.j;
import org.a.a.a.k;
import org.a.a.c.w;

final class EditOptionListener implements k {
	
	private final ControlPanel panel;
	private final j viewer;

	EditOptionListener(OptionTablePanel optionTablePanel, ControlPanel panel, j viewer) {
		this.panel = panel;
		this.viewer = viewer;
	}

	/**
	 * Options set by the configuration script cannot be edited here. A message names the script
	 * instead.
	 */
	public final void a(U event) {
		if(!event.a().e()) {
			OptionEntry entry = (OptionEntry)((aU)event.a()).b();
			if(panel.getConfiguration() != null && panel.getConfiguration().getValue(entry.getKey()) != null) {
				w.b(
					panel.getShell(),
					entry.getKey() + " Not Editable",
					"This option is not editable as it is specified by the configuration script\n'" +
						GlobalOptions.getInstance().getConfigurationURL() + "'.\n\nEither edit this script or disable the configuration URL option."
				);
				return;
			}
			panel.changedOptions.add(entry.scope);
			// Booleans toggle in place without a dialog. The user value is flipped, or the default
			// when no user value is set.
			if(entry.option.getType() == Boolean.class) {
				String value = panel.getUserSettings().getValue(entry.getKey());
				if(value == null)
					value = entry.value;
				String newValue = value.equalsIgnoreCase("true") ? "false" : "true";

				// A bit of trickery here to ensure only real differences to
				// default values are stored
				if(entry.value.equalsIgnoreCase(newValue))
					panel.getUserSettings().resetValue(entry.getKey(), entry.value);
				else
					panel.getUserSettings().putValue(entry.getKey(), newValue);

				viewer.q(entry);
				return;
			}

			OptionEditor editor = new OptionEditor(panel.getShell(), panel.getUserSettings(), entry);
			// Only when editor.b() returns 0 is the scope marked and the entry passed to viewer.q.
			if(editor.b() == 0) {
				panel.changedOptions.add(entry.scope);
				viewer.q(entry);
			}
		}
	}
}
