/*
 * Stores the first element of a structured selection as the owning ListDialog's result. An empty
 * selection sets the result to null.
 */
package com.alvilia.imogen.builder.panel;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;

final class ResultSelectionListener implements ISelectionChangedListener
{
	private ListDialog owner;

	ResultSelectionListener(ListDialog listDialog)
	{
		owner = listDialog;
	}

    public final void selectionChanged(SelectionChangedEvent event)
    {
        owner.result = ((IStructuredSelection)event.getSelection()).getFirstElement();
    }
}
