/*
 * On each edit of the search box, hands its text to the view's FilterCollection, which lowercases
 * it for case-insensitive matching.
 */
package com.alvilia.imogen.builder.browser;

import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;

final class FilterTextListener implements ModifyListener {
	private FilteredView view;

	FilterTextListener(FilteredView filteredView) {
		this.view = filteredView;
	}

	public final void modifyText(ModifyEvent arg0) {
		view.filter.setFilter(view.searchText.getText());
		view.tree.b(false);
	}
}
