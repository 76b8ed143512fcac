package com.alvilia.imogen.builder.browser;

import com.alvilia.imogen.Browsable;
import com.alvilia.imogen.builder.Builder;
import com.alvilia.imogen.ui.Images;

import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Shell;

/**
 * A window showing a tree view of a single browsable item.
 *
 */
public final class AnalysisView {

	/** The window's shell. */
	private Shell shell;

	/** The list tree featuring all elements. */
	private ObjectTreeViewer tree;

	/**
	 * Instantiates a new analysis view.
	 * 
	 * @param parentShell
	 *            the parent shell
	 * @param builder
	 *            the builder
	 * @param browsable
	 *            the browsable object with which we're concerned
	 */
	public AnalysisView(Shell parentShell, Builder builder, Browsable browsable) {
		this.shell = new Shell(parentShell.getDisplay());
		this.shell.setText("Analysis of " + browsable);
		this.shell.setImages(Images.getIcons());
		GridLayout gl;
		this.shell.setLayout(gl = new GridLayout());
		gl.numColumns = 1;
		this.tree = new ObjectTreeViewer(builder, this.shell);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.horizontalSpan = 2;
		gd.widthHint = 400;
		this.tree.b().setLayoutData(gd);
		// ItemBrowsable yields just the given item when browsed, so the item itself shows as a
		// node and not only its children.
		this.tree.n(new ItemBrowsable(this, browsable));
		this.tree.a(new Object[] {
			browsable
		});
		this.shell.open();
	}
}
