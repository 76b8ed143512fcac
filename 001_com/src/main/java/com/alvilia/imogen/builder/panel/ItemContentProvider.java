package com.alvilia.imogen.builder.panel;

final class ItemContentProvider implements org.a.a.a.am
{
	private ListDialog owner;

	ItemContentProvider(ListDialog listDialog)
	{
		owner = listDialog;
	}

	/**
	 * The parent is ignored; returns an array of the dialog's items.
	 */
	public final Object[] d(Object parent)
	{
		return owner.items.toArray();
	}

	public final void a_() 
	{
	}

	public final void a_(Object element) 
	{
	}
}
