/*
 * Zips the build's source files. Every path known to the parser registry is first registered as a
 * workspace resource. All resources without a producing job are then gathered in sorted order and
 * handed to zipFiles. An IOException from zipping returns code 2005.
 */
package com.alvilia.imogen.builder.job;

import com.alvilia.imogen.BuildFile;
import com.alvilia.imogen.builder.BuildRunner;
import com.alvilia.imogen.builder.command.CommandResult;
import com.alvilia.imogen.xml.ParserRegistry;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.TreeSet;

public final class ZipSourceTask extends ZipJob
{
	public ZipSourceTask(String outputPath)
	{
		super(outputPath);
	}

	@Override
	public CommandResult execute(BuildRunner ctx)
	{
		// * Register a resource for every path known to the parser registry
		for (Iterator i = ParserRegistry.getInstance().getProperties().keySet().iterator(); i.hasNext();)
		{
			String path = (String) i.next();
			// Registering the registry's paths makes them part of getResources below, so they are
			// zipped too when no job produces them.
			ctx.getContext().createResource(path);
		}

		// The TreeSet orders files by their natural ordering and keeps only one of any that
		// compare equal.
		TreeSet sorted = new TreeSet();

		Collection resources = ctx.getContext().getResources();
		for (Iterator r = resources.iterator(); r.hasNext();)
		{
			BuildFile resource = (BuildFile) r.next();
			if (resource.getJob() == null)
			{
				sorted.add(resource);
			}
		}

		try
		{
			zipFiles(ctx, sorted);
		}
		catch (IOException e)
		{
			return new CommandResult(2005, e.toString());
		}

		return null;
	}

	@Override
	public String toString()
	{
		return "Zipping Source Files";
	}
}
