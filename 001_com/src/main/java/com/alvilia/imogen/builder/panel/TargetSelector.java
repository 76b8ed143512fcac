package com.alvilia.imogen.builder.panel;

import com.alvilia.imogen.Target;
import com.alvilia.imogen.Tool;
import com.alvilia.imogen.ui.WindowStateStore;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.viewers.CheckboxTreeViewer;

/**
 * Run on the display thread: lets the user pick the targets to build in a DependencyDialog, where
 * the targets are grouped under the tools of their jobs. The names of the picked targets are kept
 * in the window's saved state, joined by '|', and are picked again the next time. After run,
 * result holds the picked targets, or null when the dialog was cancelled.
 */
final class TargetSelector implements Runnable
{
    final BuildProgressWindow getTargets;
    /**
     * Each tool, in the order first met, to the list of its targets.
     */
    final Map tools;
    final Set<Target> selectedTargets;
    /**
     * The dialog's tree, set when the dialog builds its contents.
     */
    CheckboxTreeViewer targetStore;
    List result;

    TargetSelector(BuildProgressWindow window, List targets)
    {
        this.getTargets = window;
        this.tools = new LinkedHashMap();
        this.selectedTargets = new LinkedHashSet<Target>();
        for (Iterator i = targets.iterator(); i.hasNext();)
        {
            Target target = (Target) i.next();
            Tool tool = target.getJob().getTool();
            List toolTargets = (List) tools.get(tool);
            if (toolTargets == null)
            {
                toolTargets = new ArrayList();
                tools.put(tool, toolTargets);
            }
            toolTargets.add(target);
            // All targets start picked; the dialog keeps only the saved ones, if any were saved.
            selectedTargets.add(target);
        }
    }

    public final void run()
    {
        DependencyDialog dialog = new DependencyDialog(this, getTargets.getShell(), "Choose Targets", null,
            "Choose the targets to build from the list below", 0, new String[] { "OK", "Cancel" }, 0);
        dialog.setBlockOnOpen(true);
        if (dialog.open() != 0)
        {
            result = null;
            return;
        }

        // Save the picked names for next time, e.g. "core|tools"
        StringBuilder names = new StringBuilder();
        for (Target target : selectedTargets)
        {
            if (names.length() > 0)
            {
                names.append("|");
            }
            names.append(target.getJob().getName());
        }
        WindowStateStore state = getTargets.getPageState();
        state.savedTitle = names.toString();
        state.save();
        result = new ArrayList(selectedTargets);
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
