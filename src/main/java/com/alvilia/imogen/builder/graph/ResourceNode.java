/*
 * Box node for build files: populate adds one file and links it to the node of the file's job and
 * to the nodes of the enabled files it references. The fill colour and the label are both derived
 * from that state.
 */
package com.alvilia.imogen.builder.graph;

import com.alvilia.imogen.BuildFile;
import com.alvilia.imogen.Browsable;
import com.alvilia.imogen.builder.job2.Job;
import com.alvilia.imogen.error.BuildException;

import java.util.Set;

public final class ResourceNode extends GraphNode
{
	private boolean resolved;
	
	final void populate(DotGraph grapher, BuildFile file)
	{
		getMembers().add(file);
		// Fixed when populate runs; a later change to the file's enabled flag does not recolour
		// the node.
		resolved = file.isEnabled();
		
		// Link to the same node as the job
		final Job job = file.getJob();
		if (job != null)
		{
			// The job's node becomes a successor of this one, and this node takes that node's
			// group.
			final GraphNode node = grapher.getNode(job);
			getSuccessors().add(node);
			setGroup(node.getGroup());
		}
		
		// Link to other files required
		for (BuildFile otherFile : (Set<BuildFile>)file.getAllReferencedFiles())
		{
			// Disabled referenced files get no node and no link.
			if (otherFile.isEnabled())
			{
				final GraphNode otherNode = grapher.getNode(otherFile);
				getSuccessors().add(otherNode);
				otherNode.getPredecessors().add(this);
			}
		}
	}

	@Override
	public final String shape()
	{
		return "box";
	}
	
	@Override
	public final String fillColor()
	{
		if (!resolved)
		{
			return "pink";
		}
		else if (getPredecessors().isEmpty())
		{
			return "orange";
		}
		else
		{
			return "lightgrey";
		}
	}
	
	@Override
	final String label()
	{
		final BuildFile[] files = (BuildFile[])getMembers().toArray(new BuildFile[0]);
		// Names come in member order: four files give the first two names plus "(... and 2
		// others)", and an empty node throws BuildException.
		switch (files.length)
		{
		case 0: throw new BuildException("No elements in resource node");
		case 1: return files[0].getName();
		case 2: return files[0].getName()+"\\n"+files[1].getName();
		case 3: return files[0].getName()+"\\n"+files[1].getName()+"\\n"+files[2].getName();
		default: return files[0].getName()+"\\n"+files[1].getName()+"\\n(... and "+(files.length-2)+" others)";
		}
	}

	@Override
	public final String describe(Browsable object)
	{
		BuildFile file = (BuildFile)object;
		return file.getName();
	}
}
