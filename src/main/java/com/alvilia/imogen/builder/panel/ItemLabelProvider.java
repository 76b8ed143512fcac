/*
 * Adapts the owning ListDialog to JFace's label-provider interface, so a viewer shows each item as
 * the text the dialog computes for it.
 */
package com.alvilia.imogen.builder.panel;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * Labels items with the dialog's getText and no image; the listener methods do nothing.
 */
final class ItemLabelProvider implements ILabelProvider
{
	private ListDialog owner;

	ItemLabelProvider(ListDialog listDialog)
	{
		owner = listDialog;
	}

    public final Image getImage(Object element)
    {
        return null;
    }

	public final String getText(Object item) 
	{
		// The dialog alone decides each item's text; this class holds no state beyond the owner
		// reference.
		return owner.getText(item);
	}

	public final void addListener(ILabelProviderListener listener) 
	{
	}

	public final void dispose() 
	{
	}

	public final void removeListener(ILabelProviderListener listener) 
	{
	}

	public final boolean isLabelProperty(Object element, String property) 
	{
		// False means no property change ever makes the viewer relabel an element.
		return false;
	}
}
