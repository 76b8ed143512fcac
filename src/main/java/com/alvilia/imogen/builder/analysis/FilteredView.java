/*
 * Opens a window with a search field above a tree that shows a node collection through a
 * FilterCollection. Each edit of the field runs SearchModifyListener, which reads the
 * package-visible searchText, filter and tree fields to apply the text and refresh the tree.
 */
package com.alvilia.imogen.builder.analysis;

import com.alvilia.imogen.NodeCollection;
import com.alvilia.imogen.builder.BuildRunner;
import com.alvilia.imogen.ui.Images;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * A window that shows a collection of nodes filtered by a search text.
 */
public final class FilteredView
{
  private Shell shell;
  TreeBrowser tree;
  FilterCollection filter;
  Text searchText;

  public FilteredView(Display display, BuildRunner runner,
                      NodeCollection src)
  {
    shell = new Shell(display);
    shell.setText("Filtered view of " + src);
    shell.setImages(Images.getBuilderIcons());

    GridLayout layout = new GridLayout();
    // Two columns: the label and search field share the first row.
    layout.numColumns = 2;
    shell.setLayout(layout);

    new Label(shell, SWT.RIGHT).setText("Search:");
    searchText = new Text(shell, SWT.BORDER);
    searchText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    searchText.addModifyListener(new SearchModifyListener(this));

    filter = new FilterCollection(src);
    tree = new TreeBrowser(runner, shell);

    GridData data = new GridData(GridData.FILL_BOTH);
    // The tree spans both columns below the search row.
    data.horizontalSpan = 2;
    data.widthHint = 400;
    tree.getControl().setLayoutData(data);
    // The tree's input is the filter wrapper, not src, so it shows only what the filter passes.
    tree.setInput(filter);
    shell.open();
  }

}
