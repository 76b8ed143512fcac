/*
 * Green parallelogram node whose label is free text set through setText and whose members are each
 * described by their job name.
 */
package com.alvilia.imogen.builder.graph;

import com.alvilia.imogen.Browsable;
import com.alvilia.imogen.builder.job2.Job;

public final class ParallelogramNode extends GraphNode 
{
	@Override
	public final String shape()
	{
		return "parallelogram";
	}
	
	@Override
	public final String fillColor()
	{
		return "palegreen";
	}
	
	private String text;
	
	public final void setText(String text)
	{
		this.text = text;
	}
	
	@Override
	public final String label() 
	{
		// Null until setText has been called.
		return text;
	}

	@Override
	public final String describe(Browsable object) 
	{
		// Every member must be a Job, or this cast throws when the tooltip is built.
		final Job job = (Job)object;
		return job.getName();
	}
}
