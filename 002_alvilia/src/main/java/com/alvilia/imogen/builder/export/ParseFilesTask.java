package com.alvilia.imogen.builder.export;

import com.alvilia.imogen.ConfigurationMap;
import com.alvilia.imogen.builder.Builder;
import com.alvilia.imogen.builder.NamePair;
import com.alvilia.imogen.builder.scripts.ScriptUpdater;
import com.alvilia.imogen.xml.ParserRegistry;
import com.alvilia.imogen.error.BuildCancelledException;
import com.alvilia.imogen.error.BuildRuleException;

public final class ParseFilesTask extends BuildTask
{
    public ParseFilesTask(NamePair namePair)
    {
        m_setup = namePair;
    }

    @Override
    public final String execute(Builder builder) throws BuildRuleException
    {
        builder.setProgressMax(1);

        try
        {
            // Global configs are reset before targets are loaded.
            ParserRegistry.getInstance().setGlobalConfigurations((ConfigurationMap)null);
            builder.setProject(builder.getWorkspace().loadTargets(m_setup.getFirst(), m_setup.getSecond(), null));

            // Scripts that parsing marked as pending are updated only if the user accepts the
            // prompt.
            if (!ParserRegistry.getInstance().getPending().isEmpty() && builder.prompt("Update Scripts", "Do you want to automatically update your scripts to the new syntax?"))
            {
                builder.addTaskAfter(new ScriptUpdater(ParserRegistry.getInstance().getPending()), this);
            }

            return null;
        }
        catch (BuildCancelledException e)
        {
            // Cancellation during loading becomes a task message instead of an exception.
            return "Build Cancelled";
        }
    }

    @Override
    public final String toString()
    {
        return "Parsing Files";
    }

    private NamePair m_setup;
}
