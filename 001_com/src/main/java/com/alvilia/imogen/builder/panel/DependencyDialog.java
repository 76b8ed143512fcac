package com.alvilia.imogen.builder.panel;

import com.alvilia.imogen.Target;
import com.alvilia.imogen.Tool;
import com.alvilia.imogen.ui.WindowStateStore;
import com.alvilia.util.XmlLineList;

import java.util.Iterator;
import java.util.Set;

import org.a.a.a.B;
import org.a.a.c.w;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog that shows the selector's tools and targets in a tree and restores the previously chosen
 * targets from the saved page state.
 */
final class DependencyDialog
    extends w
{
  final TargetSelector selector;
  
  DependencyDialog(TargetSelector selector, Shell parent, String title, Image image, String message, int type, String[] options, int offset)
  {
    super(parent, title, null, message, 0, options, 0);
    this.selector = selector;
  }
  
  @Override
  protected final Control f(Composite parent)
  {
    Control control = super.f(parent);
    this.selector.targetStore = new B(parent, 2048);
    this.selector.targetStore.a(new TreeContentProvider(this));
    this.selector.targetStore.a(new DependencyLabelProvider(this));
    GridData treeData = new GridData(272);
    treeData.heightHint = 300;
    treeData.widthHint = 500;
    this.selector.targetStore.b().setLayoutData(treeData);
    this.selector.targetStore.r(this.selector.tools);
    this.selector.targetStore.a(new DependencySelectionListener(this));
    this.selector.targetStore.a(1);
    
    WindowStateStore state = this.selector.getTargets.getPageState();
    XmlLineList sel;
    if (state.savedTitle != null)
    {
      // savedTitle holds job names joined by '|'; the bar is escaped because split takes a regex.
      // Blank entries are removed, so "a||b" gives a and b.
      sel = new XmlLineList(state.savedTitle.split("\\|"));
      sel.removeBlankLines();
    }
    else
    {
      sel = new XmlLineList();
    }
    XmlLineList selected = sel;
    // With no saved names the tools go through g(..., true); otherwise g(..., false) and only the
    // matching targets are restored.
    if (selected.size() == 0)
    {
      this.selector.targetStore.g(this.selector.tools, true);
    }
    else
    {
      this.selector.targetStore.g(this.selector.tools, false);
      
      Set<Target> previous = this.selector.selectedTargets;
      for (Iterator<Target> i = previous.iterator(); i.hasNext();)
      {
        // Targets are matched by job name; removing non-matching ones through the iterator avoids
        // ConcurrentModificationException.
        Target target = (Target)i.next();
        if (selected.contains(target.getJob().getName())) {
          this.selector.targetStore.d(target, true);
        } else {
          i.remove();
        }
      }
      // Each tool is updated after its targets have been re-selected.
      Set<Tool> tools = this.selector.tools.keySet();
      for (Tool tool : tools) {
        TargetSelector.updateTool(this.selector, tool);
      }
    }
    return control;
  }
}
