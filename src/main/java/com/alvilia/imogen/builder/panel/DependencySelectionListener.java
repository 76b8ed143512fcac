package com.alvilia.imogen.builder.panel;

import com.alvilia.imogen.Target;
import com.alvilia.imogen.Tool;

import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.ICheckStateListener;

final class DependencySelectionListener
    implements ICheckStateListener
{
  private DependencyDialog dialog;
  
  DependencySelectionListener(DependencyDialog dialog)
  {
    this.dialog = dialog;
  }
  
  public final void checkStateChanged(CheckStateChangedEvent event)
  {
    // A tool event passes its new state to that tool and its subtree; any other element must be a Target,
    // whose tool is then updated.
    if ((event.getElement() instanceof Tool)) {
      this.dialog.selector.targetStore.setSubtreeChecked(event.getElement(), event.getChecked());
    } else {
      TargetSelector.updateTool(dialog.selector, ((Target)event.getElement()).getJob().getTool());
    }
    // selectedTargets is rebuilt from scratch after every event, keeping only the Target entries
    // from getCheckedElements().
    dialog.selector.selectedTargets.clear();
    for (Object element : dialog.selector.targetStore.getCheckedElements()) {
      if ((element instanceof Target)) {
        dialog.selector.selectedTargets.add((Target)element);
      }
    }
  }
}
