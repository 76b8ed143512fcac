package com.alvilia.imogen.builder.panel;

import com.alvilia.imogen.Target;
import com.alvilia.imogen.Tool;

import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.ITreeContentProvider;

/**
 * Tree contents for the dependency dialog: a Map lists its keys, a Tool lists its entries,
 * anything else has no children.
 */
final class TreeContentProvider implements ITreeContentProvider
{
	private DependencyDialog owner;

	TreeContentProvider(DependencyDialog dependencyDialog) 
	{
		owner = dependencyDialog;
	}

	public final Object[] getChildren(Object parentElement)
	{
        if (parentElement instanceof Map)
        {
            Map entries = (Map)parentElement;
            return entries.keySet().toArray();
        }
        else if (parentElement instanceof Tool)
        {
            Tool tool = (Tool)parentElement;
            // Every Tool shown must be a key of selector.tools; a missing key gives null and a
            // NullPointerException.
            List entries = (List)owner.selector.tools.get(tool);
            return entries.toArray();
        }
        else
        {
            return new Object[] {};
        }
	}

	public final Object getParent(Object element) 
	{
        // The parent of a Target is its job's tool, and the parent of a Tool is the tools map.
        if (element instanceof Target) 
        {
            Target target = (Target)element;
            return target.getJob().getTool();
        }
        else if (element instanceof Tool) 
        {
            return owner.selector.tools;
        }
        else
        {
            return null;
        }
	}

	public final boolean hasChildren(Object element) 
	{
        // Builds the full child array just to test for children.
        if (getChildren(element).length > 0)
        {
            return true;
        }
        else
        {
            return false;
        }
	}

	public final Object[] getElements(Object inputElement)
	{
        return getChildren(inputElement);
	}

	public final void dispose() 
	{
	}

	public final void inputChanged(org.eclipse.jface.viewers.Viewer viewer, Object oldInput, Object newInput) 
	{
	}
}
