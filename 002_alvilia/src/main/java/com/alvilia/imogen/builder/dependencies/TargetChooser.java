package com.alvilia.imogen.builder.dependencies;

import com.alvilia.imogen.Target;
import com.alvilia.imogen.ui.WindowStateStore;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

final class TargetChooser implements Runnable
{
    final BuildProgressWindow owner;
    private final List targets;
    private final Map targetsByType;

    TargetChooser(BuildProgressWindow this$0, List targets, Map targetsByType)
    {
        this.owner = this$0;
        this.targets = targets;
        this.targetsByType = targetsByType;
    }

    public final void run()
    {
        // The same targets list is passed in and read afterwards, and collectTargets returns
        // whatever it then holds.
        org.eclipse.jface.dialogs.MessageDialog targetChooser = new FilterTableComposite(this, owner.getShell(), "Choose targets", null,
                "Choose the targets to build from the list below", 0, new String[]{"OK", "Cancel"}, 0, targetsByType, targets);
        targetChooser.setBlockOnOpen(true);
        int result = targetChooser.open();


        // A result of 256 empties the list, so no targets are returned; any other result saves the
        // current list.
        if (result == 256)
        {
            targets.clear();
        }
        else
        {
            WindowStateStore previously = owner.resourceManager;


            // Write out the new targets set
            StringBuilder builder = new StringBuilder();
            for (Iterator i = targets.iterator(); i.hasNext();)
            {
                Target target = (Target) i.next();
                // Names are joined with '|' and no leading separator, e.g. targets core and tools
                // give "core|tools".
                if (builder.length() > 0)
                {
                    builder.append("|");
                }

                builder.append(target.getJob().getName());
            }

            // previously is the same object as owner.resourceManager, so the value set here is on
            // the object that save() is called on.
            previously.savedTitle = builder.toString();
            owner.resourceManager.save();
        }
    }
}
