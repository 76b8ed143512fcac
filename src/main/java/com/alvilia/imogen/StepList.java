/*
 * An ordered list of Command steps plus a tool string, built from XML or copied from a master
 * list. The copy re-evaluates each command against the processor while following cd steps in the
 * base path. checksum fingerprints the tool and every step, and browse shows it in hex.
 */
package com.alvilia.imogen;

import com.alvilia.collect.PathUtils;
import com.alvilia.imogen.builder.BuildManager;
import com.alvilia.imogen.error.LocatedException;
import com.alvilia.imogen.error.XmlElement;
import com.alvilia.imogen.xml.DocumentParser;
import com.alvilia.imogen.utils.Crc64;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

public class StepList extends ArrayList
        implements Constructible, Browsable, Serializable
{
    private String tool;

    public StepList()
    {
    }

    public StepList(DocumentParser processor, StepList master)
            throws LocatedException
    {
        // The tool is resolved from the "tool" value, with master.tool passed as the fallback.
        this.tool = processor.resolveValue("tool", master.tool);

        String basePath = processor.getBasePath();

        for(Command command : (Iterable<Command>)master)
        {
            Command copy = new Command(processor, command);
            add(copy);
            // A cd step moves the processor's base path so that later copied steps are evaluated
            // relative to it. With base "a/" and "cd b/", the base becomes the normalized "a/b/".
            if(copy.getCommand().equals("cd"))
            {
                processor.setBasePath(
                        PathUtils.normalizePath(processor.getBasePath() + processor.evaluate(copy.getArguments())));
            }
        }

        // The base path saved before the loop is restored, so the cd steps affect only this copy.
        processor.setBasePath(basePath);
    }

    public void construct(DocumentParser processor, Object owner, XmlElement e)
            throws LocatedException
    {

        // Inherit the environment from the package
        if(owner instanceof ToolPackage)
            tool = ((ToolPackage)owner).getEnvironment();
        else
            tool = "";

        XmlElement stepsElement = e.findChild("steps", null);
        // Without a <steps> child, the element itself is read as the single command; otherwise
        // each <step> becomes one command.
        if(stepsElement == null)
        {
            add((Command)processor.createElement(Command.class, this, e));
        }
        else
        {
            addAll(processor.createElements(Command.class, this,
                    stepsElement.getChildrenNamed("step")));
        }
    }

    public final long checksum()
    {
        // Starts at 0 and feeds the tool, then each step's arguments followed by its command.
        // Reordering steps or changing any text changes the result.
        long id = 0L;

        id = Crc64.updateString(id, tool);
        for(int i = 0; i < size(); i++)
        {
            Command command = (Command)get(i);
            id = Crc64.updateString(id, command.getArguments());
            id = Crc64.updateString(id, command.getCommand());
        }

        return id;
    }

    public void browse(BuildManager session, Collection b)
    {
        b.add("Checksum: " + Long.toHexString(checksum()));

        for(Command command : (Iterable<Command>)this)
            b.add(command);
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        for(Command command : (Iterable<Command>)this)
        {
            if(sb.length() > 0)
                sb.append(", ");
            sb.append(command.toString());
        }
        return sb.toString();
    }

    public final void setTool(String tool)
    {
        this.tool = tool;
    }

    public final String getTool()
    {
        return tool;
    }
}
