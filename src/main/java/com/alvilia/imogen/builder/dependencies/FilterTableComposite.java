/*
 * A dialog that adds a bordered 500 by 300 resource tree under the content the superclass builds,
 * then preselects targets from the '|'-separated variant filter saved in the owner's ViewSettings.
 * The items list it is given is shared with the JobResourceCollector and is pruned here, so the
 * caller sees the removals.
 */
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
import com.alvilia.imogen.ui.ViewSettings;
import com.alvilia.collect.StringList;

final class FilterTableComposite extends org.a.a.c.q {
	private TargetChooser owner;
	private final Map filterMap;
	private final List items;
	
	FilterTableComposite(final TargetChooser owner, final Shell parent,
			final String title, final Image image, final String message,
			int defaultIndex, final String[] buttons, final int dialogType,
			final Map filterMap, final List items) {
		// The image, defaultIndex and dialogType arguments are not forwarded. null and 0 are
		// passed in their place.
		super(parent, title, null, message, 0, buttons,
				0);
		this.owner = owner;
		this.filterMap = filterMap;
		this.items = items;
	}
	
	@Override
	protected Control f(final Composite parent) {
		Control comp = super.f(parent);
		org.a.a.a.B tree = new org.a.a.a.B(parent, SWT.BORDER);
		tree.a(new ResourceTreeContentProvider(this, filterMap));
		tree.a(new ResourceLabelProvider(this));
		GridData layout = new GridData(GridData.HORIZONTAL_ALIGN_FILL | 
				GridData.VERTICAL_ALIGN_FILL);
		layout.heightHint = 300;
		layout.widthHint = 500;
		tree.b().setLayoutData(layout);
		tree.n(this.filterMap);
		tree.a(new JobResourceCollector(this, items, tree));
		
		// The saved filter is a '|'-separated list of enabled variants
		final ViewSettings settings = owner.owner.settings;
		StringList enabledVariants;
		if (settings.targetFilter != null) {
			// For a saved filter "Debug|Release" the list becomes "Debug" and "Release", and it is
			// sorted before any lookup.
			enabledVariants = new StringList(settings.targetFilter.split("\\|"));
			enabledVariants.sort();
		} else {
			enabledVariants = new StringList();
		}
		if (enabledVariants.size() != 0) {
			tree.a(false);
			// Each target whose variant name is in the list is passed to tree.c with true. Every
			// other target is removed through the iterator, which avoids a
			// ConcurrentModificationException on items.
			for (Iterator i = items.iterator(); i.hasNext();) {
				final Target target = (Target) i.next();
				if (enabledVariants.contains(target.getVariant().getName()))
					tree.c(target, true);
				else
					i.remove();
			}
		} else {
			tree.a(true);
		}
		

		return comp;
	}
}
