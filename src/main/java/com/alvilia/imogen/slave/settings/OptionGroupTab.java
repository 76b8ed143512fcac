/*
 * Adds one top-level tab whose content is a nested tab folder. The folder gets one OptionsTab for
 * each group returned by CommandOption.groupsOf, and each OptionsTab is given an OptionList
 * filtered to that group.
 */
package com.alvilia.imogen.slave.settings;

import com.alvilia.imogen.PropertyAccessor;
import com.alvilia.imogen.CommandOption;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

/**
 * A tab that contains sub tabs for each group of command line options.
 * 
 */
public final class OptionGroupTab {
  public OptionGroupTab(ControlPanel panel, Image titleIcon, TabFolder parent, String tabTitle,
      String section, CommandOption[] options, PropertyAccessor properties) {
    TabItem tab = new TabItem(parent, SWT.NONE);
    tab.setText(tabTitle);
    tab.setImage(titleIcon);
    // Created as a child of the parent folder, because SWT's TabItem.setControl only accepts a
    // control whose parent is the item's folder.
    TabFolder folder = new TabFolder(parent, SWT.NONE);
    folder.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.FILL_VERTICAL));

    for (String groupName : (List<String>) CommandOption.groupsOf(options)) {
      OptionList list = new OptionList(section, tabTitle, options, properties, groupName);
      new OptionsTab(panel, folder, groupName, list);
    }

    tab.setControl(folder);
  }
}
