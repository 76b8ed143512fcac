package com.alvilia.imogen.builder.dependencies;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

import com.alvilia.imogen.Target;
import com.alvilia.imogen.ui.WindowStateStore;
import com.alvilia.util.XmlLineList;

final class FilterTableComposite extends org.eclipse.jface.dialogs.MessageDialog {
	private TargetChooser owner;
	private final Map filterMap;
	private final List items;
	
	FilterTableComposite(final TargetChooser owner, final Shell parent,
			final String title, final Image image, final String message,
			int defaultIndex, final String[] buttons, final int dialogType,
			final Map filterMap, final List items) {
		super(parent, title, null, message, 0, buttons,
				0);
		this.owner = owner;
		this.filterMap = filterMap;
		this.items = items;
	}
	
	/**
	 * Adds a tree of filterMap under the base dialog area, then applies the saved variant filter
	 * to both the tree and items.
	 */
	@Override
	protected Control createDialogArea(final Composite parent) {
		Control comp = super.createDialogArea(parent);
		org.eclipse.jface.viewers.CheckboxTreeViewer tree = new org.eclipse.jface.viewers.CheckboxTreeViewer(parent, SWT.BORDER);
		tree.setContentProvider(new ResourceTreeContentProvider(this, filterMap));
		tree.setLabelProvider(new ResourceLabelProvider(this));
		GridData layout = new GridData(GridData.HORIZONTAL_ALIGN_FILL | 
				GridData.VERTICAL_ALIGN_FILL);
		layout.heightHint = 300;
		layout.widthHint = 500;
		tree.getControl().setLayoutData(layout);
		tree.setInput(this.filterMap);
		tree.addCheckStateListener(new JobResourceCollector(this, items, tree));
		
		// The saved filter is a '|'-separated list of enabled variants
		final WindowStateStore settings = owner.owner.resourceManager;
		XmlLineList enabledVariants;
		if (settings.savedTitle != null) {
			enabledVariants = new XmlLineList(settings.savedTitle.split("\\|"));
			java.util.Collections.sort(enabledVariants);
		} else {
			enabledVariants = new XmlLineList();
		}
		// With no saved filter, items is left untouched.
		if (enabledVariants.size() != 0) {
			tree.setAllChecked(false);
			// Targets whose variant name is not an exact match are removed through the iterator,
			// so the caller's list shrinks too.
			for (Iterator i = items.iterator(); i.hasNext();) {
				final Target target = (Target) i.next();
				if (enabledVariants.contains(target.getJob().getName()))
					tree.setChecked(target, true);
				else
					i.remove();
			}
		} else {
			tree.setAllChecked(true);
		}
		

		return comp;
	}
}
