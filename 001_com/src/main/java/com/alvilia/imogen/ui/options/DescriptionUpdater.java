package com.alvilia.imogen.ui.options;

import org.a.a.a.aU;
import org.a.a.a.bA;
import org.a.a.a.br;
import org.eclipse.swt.widgets.Label;

final class DescriptionUpdater implements bA {

	private final ControlPanel panel;
	
	DescriptionUpdater(OptionTablePanel optionTablePanel, ControlPanel panel) {
		this.panel = panel;
	}

	/**
	 * When event.a().e() is false, shows the help text of the entry from the event. Otherwise
	 * clears the status label.
	 */
	public final void a(br event) {
		if(!event.a().e()) {
			OptionEntry entry = (OptionEntry)((aU)event.a()).b();
			Label label = panel.getStatus();
			label.setText(entry.option.getHelp());
		} else
			panel.getStatus().setText("");
	}
}
