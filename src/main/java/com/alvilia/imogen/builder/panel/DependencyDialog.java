/*
 * Message dialog whose area gains a checkbox tree of tools and their targets, with the tree
 * viewer, the tool map and the selected-target list all held in the target selector.
 * createDialogArea builds the viewer, attaches content, label and check-state listeners, and then
 * restores checks from the saved page state, whose savedTitle is read as a '|'-separated list of
 * job names. During that restore, targets in selectedTargets whose job name was not saved are
 * removed from the list, and updateTool is called for every tool afterwards.
 */
package com.alvilia.imogen.builder.panel;

import com.alvilia.imogen.Target;
import com.alvilia.imogen.Tool;
import com.alvilia.imogen.ui.WindowStateStore;
import com.alvilia.util.XmlLineList;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

final class DependencyDialog
    extends MessageDialog
{
  final TargetSelector selector;
  
  DependencyDialog(TargetSelector selector, Shell parent, String title, Image image, String message, int type, String[] options, int offset)
  {
    // The image, type and offset arguments are not used; a null image, type 0 and default button 0
    // go to the superclass instead.
    super(parent, title, null, message, 0, options, 0);
    this.selector = selector;
  }
  
  @Override
  protected final Control createDialogArea(Composite parent)
  {
    Control control = super.createDialogArea(parent);
    this.selector.targetStore = new CheckboxTreeViewer(parent, SWT.BORDER);
    this.selector.targetStore.setContentProvider(new TreeContentProvider(this));
    this.selector.targetStore.setLabelProvider(new DependencyLabelProvider(this));
    GridData treeData = new GridData(272);
    treeData.heightHint = 300;
    treeData.widthHint = 500;
    this.selector.targetStore.getControl().setLayoutData(treeData);
    this.selector.targetStore.setInput(this.selector.tools);
    this.selector.targetStore.addCheckStateListener(new DependencySelectionListener(this));
    this.selector.targetStore.expandToLevel(1);
    
    WindowStateStore state = this.selector.owner.getPageState();
    XmlLineList selected;
    if (state.savedTitle != null)
    {
      // Example: "lib|app" gives the names lib and app; a doubled pipe, as in "lib||app", yields
      // an empty entry that removeBlankLines is called to drop.
      selected = new XmlLineList(state.savedTitle.split("\\|"));
      selected.removeBlankLines();
    }
    else
    {
      selected = new XmlLineList();
    }
    // With no saved names everything is checked; otherwise everything is unchecked and only the
    // matching targets are restored.
    if (selected.size() == 0)
    {
      this.selector.targetStore.setAllChecked(true);
    }
    else
    {
      this.selector.targetStore.setAllChecked(false);
      
      List<Target> previous = this.selector.selectedTargets;
      // An explicit iterator lets unmatched targets be removed while looping; only targets already
      // in selectedTargets can be rechecked here.
      for (Iterator<Target> i = previous.iterator(); i.hasNext();)
      {
        Target target = i.next();
        if (selected.contains(target.getJob().getName())) {
          this.selector.targetStore.setChecked(target, true);
        } else {
          i.remove();
        }
      }
      // Runs after every target check is set, so each tool is updated against the final target
      // states.
      Set<Tool> tools = this.selector.tools.keySet();
      for (Tool tool : tools) {
        TargetSelector.updateTool(this.selector, tool);
      }
    }
    return control;
  }
}
