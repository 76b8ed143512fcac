/*
 * Parses the project named by the key/value pair and stores it on the runner. If parsing left
 * entries pending in the parser registry, the user is asked whether to convert them. On yes, an
 * XmlTransformTask for those entries is inserted to run right after this task.
 */
package com.alvilia.imogen.builder.job;

import com.alvilia.imogen.ConfigurationMap;
import com.alvilia.imogen.builder.BuildRunner;
import com.alvilia.imogen.builder.KeyValuePair;
import com.alvilia.imogen.builder.command.CommandResult;
import com.alvilia.imogen.builder.transform.XmlTransformTask;
import com.alvilia.imogen.error.BuildCancelledException;
import com.alvilia.imogen.error.BuildRuleException;
import com.alvilia.imogen.xml.ParserRegistry;

public final class ParseFilesTask extends BuildTask
{
	private KeyValuePair project;

	public ParseFilesTask(KeyValuePair project)
	{
		this.project = project;
	}

	@Override
	public CommandResult execute(BuildRunner ctx) throws BuildRuleException
	{
		ctx.setProgressTotal(1);

		try
		{
			// Clears any global configurations in the registry before the project is read.
			ParserRegistry.getInstance().setGlobalConfigurations((ConfigurationMap) null);
			ctx.setProject(ctx.getContext().parseProject(project.getKey(), project.getValue(), null, false));

			if (!ParserRegistry.getInstance().getPending().isEmpty())
			{
				boolean transform = ctx.askUser("Update Scripts", "Do you want to automatically update your scripts to the new syntax?");
				if (transform)
				{
					ctx.insertJobAfter(new XmlTransformTask(ParserRegistry.getInstance().getPending()), this);
				}
			}
		}
		catch (BuildCancelledException e)
		{
			// Only cancellation becomes a result; other BuildRuleExceptions propagate to the
			// caller.
			return BuildRunner.CANCELLED_RESULT;
		}

		return null;
	}

	@Override
	public String toString()
	{
		return "Parsing Files";
	}
}
