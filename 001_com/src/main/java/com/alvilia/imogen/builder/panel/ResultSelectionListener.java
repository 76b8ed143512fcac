package com.alvilia.imogen.builder.panel;

import org.a.a.a.aU;
import org.a.a.a.bA;
import org.a.a.a.br;

final class ResultSelectionListener implements bA
{
	private ListDialog owner;

	ResultSelectionListener(ListDialog listDialog)
	{
		owner = listDialog;
	}

    /**
     * Stores the value taken from the event in the owner's result field.
     */
    public final void a(br event)
    {
        owner.result = ((aU)event.a()).b();
    }
}
