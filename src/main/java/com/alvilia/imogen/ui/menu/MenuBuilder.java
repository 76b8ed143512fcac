/*
 * Default populator, registered for Object in ActionRegistry: it adds a Full Text item for a
 * single long object and then a Copy item for any selection.
 */
package com.alvilia.imogen.ui.menu;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public final class MenuBuilder implements MenuPopulator
{
	
	public final void populate( final Menu menu, final List objects )
	{
		// Full Text needs exactly one object whose text has more than 120 characters: 121
		// characters give Full Text then Copy, 120 give Copy alone.
		if( objects.size() == 1 )
		{
			final String text = objects.get( 0 ).toString();
			if( text.length() > 120 )
			{
				final MenuItem full = new MenuItem( menu, SWT.PUSH );
				full.setText( "Full Text" );
				full.addListener( SWT.Selection, new FullTextListener( this, menu, text ) );
			}
		}
		final MenuItem copy = new MenuItem( menu, SWT.PUSH );
		copy.setText( "Copy" );
		copy.addListener( SWT.Selection, new CopyListener( this, objects, menu ) );
	}
	
}
