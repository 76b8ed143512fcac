package com.alvilia.imogen.builder.panel;

import com.alvilia.imogen.builder.job2.BuildJob;
import com.alvilia.imogen.error.BuildException;
import com.alvilia.imogen.ui.ColumnDefinition;

final class DependencyColumn extends ColumnDefinition
{
	private JobTable owner;

	DependencyColumn(JobTable table, String name, int width)
	{
		super(name, 100);
        owner = table;
	}

    /**
     * Gives the dependency found through the table's runner: "-" when there is none, or the exception
     * message when the lookup fails, so the cell still renders.
     */
    private String dependencyName(BuildJob job)
    {
        try
        {
            BuildJob dependency = job.findStaleDependee(owner.runner);
            if (dependency == null) return "-";
            return dependency.getName();
        }
        catch (BuildException ex)
        {
            return ex.getMessage();
        }
    }

    @Override
    public final String getText(Object item) 
	{ 
        BuildJob job = (BuildJob)item;
        return dependencyName(job);
	}
}
