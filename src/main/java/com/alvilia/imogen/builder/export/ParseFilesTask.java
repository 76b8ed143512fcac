/*
 * Loads the build targets named by the pair into the workspace and makes the result the builder's
 * project, clearing XmlProcessor's global configurations first. If parsing left pending script
 * updates and the user agrees at the prompt, a ScriptUpdater task is added to the builder. A
 * cancellation during loading returns an abort message, while other BuildExceptions propagate.
 */
package com.alvilia.imogen.builder.export;

import com.alvilia.imogen.ConfigurationMap;
import com.alvilia.imogen.builder.Builder;
import com.alvilia.imogen.builder.NamePair;
import com.alvilia.imogen.builder.scripts.ScriptUpdater;
import com.alvilia.imogen.error.XmlProcessor;
import com.alvilia.imogen.exceptions.BuildCancelledException;
import com.alvilia.imogen.exceptions.BuildException;

public final class ParseFilesTask extends BuildTask
{
    public ParseFilesTask(NamePair namePair)
    {
        m_setup = namePair;
    }

    @Override
    public final String execute(Builder builder) throws BuildException
    {
        builder.setProgressMax(1);

        try
        {
            XmlProcessor.setGlobalConfigs((ConfigurationMap)null);
            builder.setProject(builder.getWorkspace().loadTargets(m_setup.getFirst(), m_setup.getSecond(), null));

            if (!XmlProcessor.getPending().isEmpty() && builder.prompt("Update Scripts", "Do you want to automatically update your scripts to the new syntax?"))
            {
                builder.addTask(new ScriptUpdater(XmlProcessor.getPending()), this);
            }

            return null;
        }
        catch (BuildCancelledException e)
        {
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
