/*
 * A JFace popup that shows a long text read-only. The constructor keeps the body, and
 * createDialogArea, run when open() builds the contents, adds a wrapping multi-line Text to the
 * superclass's area and fills it with the body passed through Formats.wrapText with 60.
 */
package com.alvilia.imogen.ui.menu;

import com.alvilia.util.Formats;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

final class FullTextDialog extends org.eclipse.jface.dialogs.PopupDialog
{
		
	FullTextDialog( final FullTextListener listener, final Shell shell, final int style, final boolean closable, final boolean disabled, final boolean selectable, final boolean editable, final boolean visible, final String title, final String message, final String body )
	{
		// The dialog always uses fixed settings; only shell, title and message are passed on
		super( shell, 4, true, false, true, false, false, title, message );
		this.body = body;
	}

	@Override
	protected final Control createDialogArea( final Composite parent )
	{
		final Composite area = (Composite)super.createDialogArea( parent );
		final Text text = new Text( area, SWT.MULTI | SWT.WRAP );

		text.setEditable( false );
		text.setText( Formats.wrapText( this.body, 60 ) );
		// FILL_VERTICAL with a height hint of 200 gives the text a preferred height of 200 pixels.
		final GridData layoutData = new GridData( GridData.FILL_VERTICAL );
		layoutData.heightHint = 200;
		text.setLayoutData( layoutData );
		
		return area;
	}
	
	
// State	
	private final String body;
	
}
