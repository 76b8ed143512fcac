/*
 * Opens a separate top-level shell on the parent's display and lays a TreeBrowser in a one-column
 * grid. The browser's input is a SingleItemBrowsable holding the given root, so the root appears
 * as the tree's single top node and is expanded at once.
 */
package com.alvilia.imogen.builder.analysis;

import com.alvilia.imogen.Browsable;
import com.alvilia.imogen.builder.BuildRunner;
import com.alvilia.imogen.ui.Images;

import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Shell;

/**
 * A window that views the parse tree from a {@link Browsable} root.
 */
public final class AnalysisWindow {

    private Shell shell;
    private TreeBrowser tree;

    public AnalysisWindow(final Shell parent, final BuildRunner runner, final Browsable root) {

        shell = new Shell(parent.getDisplay());
        shell.setText("Analysis of " + root);
        shell.setImages(Images.getBuilderIcons());

        final GridLayout grid = new GridLayout();
        grid.numColumns = 1;
        shell.setLayout(grid);

        tree = new TreeBrowser(runner, shell);

        final GridData gdTree = new GridData(GridData.FILL_HORIZONTAL | GridData.FILL_VERTICAL);
        gdTree.horizontalSpan = 2;
        gdTree.widthHint = 400;
        tree.getControl().setLayoutData(gdTree);

        // The input's children become the top-level rows, so wrapping puts the root itself at the
        // top instead of its children.
        tree.setInput(new SingleItemBrowsable(this, root));
        tree.setExpandedElements(new Object[]{root});
        
        shell.open();
    }
}
