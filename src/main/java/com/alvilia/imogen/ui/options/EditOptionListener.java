/*
 * Handles a double-click on an option row. Rows set by the configuration only raise an error
 * dialog. Boolean options flip in place between "true" and "false". Every other type opens an
 * OptionEditor dialog. The row is then refreshed so the table shows the new user setting.
 */
package com.alvilia.imogen.ui.options;

import com.alvilia.imogen.GlobalOptions;

import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;

final class EditOptionListener implements IDoubleClickListener {
	
	private final ControlPanel panel;
	private final TableViewer viewer;

	EditOptionListener(OptionTablePanel optionTablePanel, ControlPanel panel, TableViewer viewer) {
		this.panel = panel;
		this.viewer = viewer;
	}

	public final void doubleClick(DoubleClickEvent event) {
		if(!event.getSelection().isEmpty()) {
			OptionEntry entry = (OptionEntry)((IStructuredSelection)event.getSelection()).getFirstElement();
			if(panel.getConfiguration() != null && panel.getConfiguration().getValue(entry.getKey()) != null) {
				MessageDialog.openError(
					panel.getShell(),
					entry.getKey() + " Not Editable",
					"This option is not editable as it is specified by the configuration script\n'" +
						GlobalOptions.getInstance().getConfigurationURL() + "'.\n\nEither edit this script or disable the configuration URL option."
				);
				return;
			}
			// Records the scope for both the toggle path and the dialog path; a repeated add
			// leaves the TreeSet unchanged.
			panel.changedOptions.add(entry.scope);
			if(entry.option.getType() == Boolean.class) {
				String value = panel.getUserSettings().getValue(entry.getKey());
				if(value == null)
					value = entry.value;
				// Example: with default "true" and no user value, the option flips to "false",
				// which differs from the default, so it is stored. A second double-click flips it
				// back to "true", which equals the default, so the user value is reset instead.
				String newValue = value.equalsIgnoreCase("true") ? "false" : "true";

				// A bit of trickery here to ensure only real differences to
				// default values are stored
				if(entry.value.equalsIgnoreCase(newValue))
					panel.getUserSettings().resetValue(entry.getKey(), entry.value);
				else
					panel.getUserSettings().putValue(entry.getKey(), newValue);

				viewer.refresh(entry);
				return;
			}

			OptionEditor editor = new OptionEditor(panel.getShell(), panel.getUserSettings(), entry);
			// Only when editor.open() returns 0 is the scope marked and the entry passed to viewer.refresh.
			if(editor.open() == Window.OK) {
				panel.changedOptions.add(entry.scope);
				viewer.refresh(entry);
			}
		}
	}
}
