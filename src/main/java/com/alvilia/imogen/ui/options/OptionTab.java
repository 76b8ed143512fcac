/*
 * Adds one top-level tab for an option scope, holding a nested folder with one sub-tab per group
 * returned by CommandOption.groupsOf. Each group gets its own OptionGroup built from the same
 * definitions and settings, and an OptionTablePanel shows it.
 */
package com.alvilia.imogen.ui.options;

import com.alvilia.imogen.CommandOption;
import com.alvilia.imogen.PropertyAccessor;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

public final class OptionTab {
	public OptionTab(ControlPanel panel, Image icon, TabFolder folder, String text, String scope, CommandOption[] opts, PropertyAccessor settings) {
		TabItem tabItem = new TabItem(folder, SWT.NONE);
		TabFolder groupFolder = new TabFolder(folder, SWT.NONE);
		groupFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		for(String group : (List<String>) CommandOption.groupsOf(opts)) {
			// The scope becomes the key prefix of each entry.
			OptionGroup optionGroup = new OptionGroup(scope, text, opts, settings, group);
			new OptionTablePanel(panel, groupFolder, group, optionGroup);
		}
		tabItem.setControl(groupFolder);
		tabItem.setText(text);
		tabItem.setImage(icon);
	}
}
