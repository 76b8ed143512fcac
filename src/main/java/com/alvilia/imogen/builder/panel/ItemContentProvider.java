/*
 * Content provider that gives a viewer the owning ListDialog's items as an array. Its dispose and
 * input-change hooks do nothing.
 */
package com.alvilia.imogen.builder.panel;

final class ItemContentProvider implements org.eclipse.jface.viewers.IStructuredContentProvider
{
	private ListDialog owner;

	ItemContentProvider(ListDialog listDialog)
	{
		owner = listDialog;
	}

	public final Object[] getElements(Object parent)
	{
		// The elements come from the dialog's items, not from the parent argument.
		return owner.items.toArray();
	}

	public final void dispose() 
	{
	}

	public final void inputChanged(org.eclipse.jface.viewers.Viewer viewer, Object oldInput, Object newInput) 
	{
	}
}
