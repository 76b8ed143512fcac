package com.alvilia.imogen.builder.panel;

import org.a.a.a.aQ;
import org.a.a.a.s;
import org.eclipse.swt.graphics.Image;

/**
 * Labels items with the dialog's getText and no image; the listener methods do nothing.
 */
final class ItemLabelProvider implements s
{
	private ListDialog owner;

	ItemLabelProvider(ListDialog listDialog)
	{
		owner = listDialog;
	}

    public final Image b_(Object element)
    {
        return null;
    }

	public final String e(Object item) 
	{
		return owner.getText(item);
	}

	public final void a(aQ listener) 
	{
	}

	public final void a_() 
	{
	}

	public final void b(aQ listener) 
	{
	}
}
