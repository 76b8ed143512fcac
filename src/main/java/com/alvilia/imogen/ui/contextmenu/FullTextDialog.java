/*
 * Shows a string in a popup dialog as read-only, wrapped, multi-line text; FullTextListener opens
 * it for long menu items.
 */
package com.alvilia.imogen.ui.contextmenu;

import com.alvilia.util.Formats;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

final class FullTextDialog extends org.eclipse.jface.dialogs.PopupDialog
{
    private final String text;

	FullTextDialog(FullTextListener fullTextListener, Shell shell, int shellStyle, boolean b, boolean b2, boolean b3, boolean b4, String titleText, String infoText, String text)
	{
		super(shell, SWT.NO_TRIM, true, false, false, true, false, titleText, infoText);
        this.text = text;
	}
	
	@Override
	protected final Control createDialogArea(Composite parent)
	{
		// The text widget goes into the composite built by PopupDialog, whose title and info rows
		// stay in place.
		Composite c = (Composite) super.createDialogArea(parent);

        Text area = new Text(c, SWT.WRAP | SWT.MULTI);
        area.setEditable(false);
        // The text is passed through Formats.wrapText with 60 before display.
        area.setText(Formats.wrapText(text, 60));
        // Requests 200 pixels of height with vertical fill; no width hint is set.
        GridData data = new GridData(GridData.FILL_VERTICAL);
        data.heightHint = 200;
        area.setLayoutData(data);

        return c;
	}
}
