package com.alvilia.imogen.ui.options;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;

final class DescriptionUpdater implements ISelectionChangedListener {

	private final ControlPanel panel;
	
	DescriptionUpdater(OptionTablePanel optionTablePanel, ControlPanel panel) {
		this.panel = panel;
	}

	/**
	 * When the selection is not empty, shows the help text of the entry from the event. Otherwise
	 * clears the status label.
	 */
	public final void selectionChanged(SelectionChangedEvent event) {
		if(!event.getSelection().isEmpty()) {
			OptionEntry entry = (OptionEntry)((IStructuredSelection)event.getSelection()).getFirstElement();
			panel.getStatus().setText(entry.option.getHelp());
		} else
			panel.getStatus().setText("");
	}
}
