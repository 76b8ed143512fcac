package com.alvilia.imogen.builder.panel;

import com.alvilia.imogen.Target;
import com.alvilia.imogen.Tool;

import org.a.a.a.aD;
import org.a.a.a.bB;

final class DependencySelectionListener
    implements bB
{
  private DependencyDialog dialog;
  
  DependencySelectionListener(DependencyDialog dialog)
  {
    this.dialog = dialog;
  }
  
  public final void a(aD event)
  {
    // A tool event passes its new state to g for that tool; any other element must be a Target,
    // whose tool is then updated.
    if ((event.b() instanceof Tool)) {
      this.dialog.selector.targetStore.g(event.b(), event.a());
    } else {
      TargetSelector.updateTool(dialog.selector, ((Target)event.b()).getJob().getTool());
    }
    // selectedTargets is rebuilt from scratch after every event, keeping only the Target entries
    // from a().
    dialog.selector.selectedTargets.clear();
    for (Object obj : dialog.selector.targetStore.a()) {
      if ((obj instanceof Target)) {
        dialog.selector.selectedTargets.add((Target)obj);
      }
    }
  }
}
