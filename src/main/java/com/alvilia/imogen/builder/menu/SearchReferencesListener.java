/*
 * Handles the Search References item by running a ResourceSearch for the captured job, with its
 * dialogs owned by the menu's shell.
 */
package com.alvilia.imogen.builder.menu;

import com.alvilia.imogen.builder.job2.Job;
import com.alvilia.imogen.builder.panel.ResourceSearch;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Menu;

final class SearchReferencesListener extends SelectionAdapter {
	/**
	 * Null for a multi-job selection; JobMenu disables the item then.
	 */
	private final Job job;
	private final Menu menu;

    SearchReferencesListener(JobMenu owner, final Job theJob, final Menu theMenu) {
    	job  = theJob;
    	menu = theMenu;
    }

    public final void widgetSelected(final SelectionEvent event) {
		final ResourceSearch resourceSearch = new ResourceSearch(this.job, this.menu.getShell());
		resourceSearch.searchReferences();
     }
}
