/*
 * Keeps an OptionEditor's value control in step with its "Use default" box: ticking disables the
 * control and reloads the default value, while unticking re-enables it with the shown value left
 * unchanged.
 */
package com.alvilia.imogen.ui.options;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;

final class DefaultToggleListener implements SelectionListener {

	private OptionEditor editor;

	DefaultToggleListener(OptionEditor editor) {
		this.editor = editor;
	}
	
	public final void widgetDefaultSelected(SelectionEvent e) {
		
	}

	public final void widgetSelected(SelectionEvent e) {
		editor.valueControl.setEnabled(!editor.useDefault.getSelection());
		if(editor.useDefault.getSelection())
			editor.applyValue(editor.entry.value);
	}

}
