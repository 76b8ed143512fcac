/*
 * Label provider for the dependency tree: a Target is shown by its job's name, a Tool by its own
 * name, and any other element by toString; the dialog argument is not kept.
 */
package com.alvilia.imogen.builder.panel;

import com.alvilia.imogen.Target;
import com.alvilia.imogen.Tool;
import com.alvilia.imogen.builder.job2.Job;

import org.eclipse.jface.viewers.LabelProvider;

final class DependencyLabelProvider
    extends LabelProvider
{
  DependencyLabelProvider(DependencyDialog dialog) {}
  
  @Override
  public final String getText(Object element)
  {
    if ((element instanceof Target))
    {
      Target target = (Target)element;
      Job job = target.getJob();
      return job.getName();
    }
    if ((element instanceof Tool))
    {
      Tool tool = (Tool)element;
      return tool.getName();
    }
    return element.toString();
  }
}
