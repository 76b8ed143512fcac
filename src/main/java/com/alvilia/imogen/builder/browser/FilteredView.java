package com.alvilia.imogen.builder.browser;

import com.alvilia.imogen.NamedCollection;
import com.alvilia.imogen.builder.Builder;
import com.alvilia.imogen.ui.Images;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * A window showing a filtered view of a collection.
 *
 */
public final class FilteredView {

	/** The window's shell. */
	private Shell shell;

	/** The list tree featuring all elements. */
	ObjectTreeViewer tree;

	/** The filter collection. */
	FilterCollection filter;

	/** The search text box. */
	Text searchText;

	/**
	 * Instantiates a new filtered view.
	 * 
	 * @param display
	 *            the display
	 * @param builder
	 *            the builder
	 * @param collection
	 *            the collection
	 */
	public FilteredView(Display display, Builder builder,
			NamedCollection collection) {
		this.shell = new Shell(display);
		this.shell.setText("Filtered view of " + collection);
		this.shell.setImages(Images.getIcons());
		GridLayout gl;
		this.shell.setLayout(gl = new GridLayout());
		// Two columns: the label and search box share the first row, and the tree below spans
		// both.
		gl.numColumns = 2;
		Label l = new Label(this.shell, SWT.RIGHT);
		l.setText("Search:");
		this.searchText = new Text(this.shell, SWT.BORDER);
		this.searchText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// The listener reads filter and tree, so the text must not change before both are assigned
		// below.
		this.searchText.addModifyListener(new FilterTextListener(this));
		this.filter = new FilterCollection(collection);
		this.tree = new ObjectTreeViewer(builder, this.shell);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.horizontalSpan = 2;
		// Preferred width of the tree in pixels; FILL_BOTH still lets it grow with the shell.
		gd.widthHint = 400;
		this.tree.b().setLayoutData(gd);
		this.tree.n(this.filter);
		this.shell.open();
	}
}
