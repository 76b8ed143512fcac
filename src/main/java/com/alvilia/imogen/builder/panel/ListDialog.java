package com.alvilia.imogen.builder.panel;

import java.util.Collection;

import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;

/**
 * A simple dialog which prompts the user to make a choice from a finite
 * predetermined list.
 */
public class ListDialog extends org.eclipse.jface.dialogs.MessageDialog {
	/**
	 * A cancelable dialog gets all three labels; otherwise it gets OK only.
	 */
	private static final String[] buttonLabels = {"OK", "Cancel", "Retry"};
	private static final String[] okLabels     = {"OK"};
	
	Collection items;
	
	Object result;
	
	/**
	 * Constructor.
	 * 
	 * @param parentShell   the shell which is to own the dialog
	 * @param title         the title of the dialog
	 * @param message       the instructions displayed to the user on how to view and/or interact with the list
	 * @param items         the items from which the user is to choose
	 * @param type          the type of the message dialog
	 * @param cancelable    if false only an OK button is shown
	 */
	public ListDialog(
			final Shell   parentShell,
			final String  title,
			final String  message,
			final Collection items,
			final int     type,
			final boolean cancelable) {
		super(parentShell,
				title,
				null,
				message,
				type,
				cancelable ? buttonLabels : okLabels,
				0);
		// The collection is held by reference and only handed to the viewer when createDialogArea() builds the
		// contents.
		this.items = items;
	}
	
	
	@Override
	protected final Control createDialogArea(final Composite parent) {
		// The list is added below what super.createDialogArea() creates, so its result must be a Composite.
		Composite topComposite = (Composite)super.createDialogArea(parent);
		
		final List list = new List(topComposite, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.READ_ONLY);
		ListViewer viewer = new ListViewer(list);
		viewer.setLabelProvider(new ItemLabelProvider(this));
		viewer.setContentProvider(new ItemContentProvider(this));
		viewer.addSelectionChangedListener(new ResultSelectionListener(this));
		final GridData dataLayout = new GridData();
		// The list has a fixed hint of 500 by 400 pixels, whatever the item count.
		dataLayout.heightHint = 400;
		dataLayout.widthHint = 500;
		list.setLayoutData(dataLayout);
		
		/* Set the actual input. */
		viewer.setInput(this.items);
		
		return topComposite;
	}
	
	/**
	 * This is null until a selection sets it; ResultSelectionListener is given this dialog.
	 */
	public final Object getResult() {
		return this.result;
	}
	
	/**
	 * Subclasses should override this if a different label is required
	 * for the item.
	 * 
	 * @param element  the item for which the label should be
	 *                 returned
	 * @return  the label
	 */
	public String getText(Object element) {
		// A null element throws NullPointerException here.
		return element.toString();
	}
}
