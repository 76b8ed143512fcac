package com.alvilia.imogen.builder.analysis;

import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;

/**
 * Refilters a <code>FilteredView</code> when its search text changes.
 *
 * @see   FilteredView
 */
final class SearchModifyListener implements ModifyListener
{
  private FilteredView view;

  SearchModifyListener(FilteredView view)
  {
    this.view = view;
  }

  public final void modifyText(ModifyEvent e)
  {
    view.filter.setFilter(view.searchText.getText());
    // Runs on every edit of the text, so the tree is refiltered as the user types.
    view.tree.refresh(false);
  }
}
