/*
 * Forwards each user tab change to the page's onTabSelected hook with the first selected item;
 * createContents calls that hook directly when it restores a saved tab.
 */
package com.alvilia.imogen.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.TabItem;

final class TabSelectionListener extends SelectionAdapter {
	private AbstractPageView page;

	TabSelectionListener(AbstractPageView page) {
		this.page = page;
	}

	public final void widgetSelected(SelectionEvent event) {
		TabItem selTab = this.page.tabFolder.getSelection()[0];
		this.page.onTabSelected(selTab);
	}
}
