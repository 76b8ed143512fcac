package com.alvilia.imogen.builder.panel;

import com.alvilia.imogen.Target;
import com.alvilia.imogen.Tool;
import com.alvilia.imogen.ui.WindowStateStore;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.CheckboxTreeViewer;

final class TargetSelector implements Runnable
{
    final BuildProgressWindow owner;
    final List<Target> selectedTargets;
    /**
     * Each tool to the list of its targets.
     */
    final Map tools;
    /**
     * The dialog's tree, set when DependencyDialog builds its contents.
     */
    CheckboxTreeViewer targetStore;

    TargetSelector(BuildProgressWindow window, List targets, Map targetsByType)
    {
        this.owner = window;
        this.selectedTargets = targets;
        this.tools = targetsByType;
    }

    public final void run()
    {
        // The same targets list is passed in and read afterwards, and pickTargets returns
        // whatever it then holds.
        org.eclipse.jface.dialogs.MessageDialog targetChooser = new DependencyDialog(this, owner.getShell(), "Choose targets", null,
                "Choose the targets to build from the list below", 0, new String[]{"OK", "Cancel"}, 0);
        targetChooser.setBlockOnOpen(true);
        int result = targetChooser.open();


        // Cancel (result 1) empties the list, so no targets are returned; any other result saves
        // the current list.
        if (result == 1)
        {
            selectedTargets.clear();
        }
        else
        {
            WindowStateStore previously = owner.getPageState();


            // Write out the new targets set
            StringBuilder builder = new StringBuilder();
            for (Iterator i = selectedTargets.iterator(); i.hasNext();)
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

            // previously is the same object as owner.getPageState(), so the value set here is on
            // the object that save() is called on.
            previously.savedTitle = builder.toString();
            owner.getPageState().save();
        }
    }

    /**
     * Checks a tool when any of its targets is checked, and greys it when only some are.
     */
    static void updateTool(TargetSelector selector, Tool tool)
    {
        List targets = (List) selector.tools.get(tool);
        int checked = 0;
        for (Iterator i = targets.iterator(); i.hasNext();)
        {
            if (selector.targetStore.getChecked(i.next()))
            {
                checked++;
            }
        }
        selector.targetStore.setChecked(tool, checked > 0);
        selector.targetStore.setGrayed(tool, checked > 0 && checked < targets.size());
    }
}
