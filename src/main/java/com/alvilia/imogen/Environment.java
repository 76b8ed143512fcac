/*
 * Describes a tool environment: an installation requirement plus name, team, priority, minimum
 * Imogen version, environment text and the tool definitions it supplies. construct reads these
 * from XML with the owning ToolSet as argument and keeps only tools whose target types fit that
 * set's context. ToolSet then collects getToolDefinitions from each environment. Environments
 * order by descending priority, then name, then installation files, and equals uses that same
 * order.
 */
package com.alvilia.imogen;

import com.alvilia.imogen.builder.BuildManager;
import com.alvilia.imogen.error.BuildException;
import com.alvilia.imogen.utils.Platform;
import com.alvilia.imogen.xml.DocumentParser;
import com.alvilia.imogen.error.LocatedException;
import com.alvilia.imogen.xml.ParserRegistry;
import com.alvilia.imogen.error.XmlElement;
import com.alvilia.util.XmlLineList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class Environment implements Constructible, Browsable, Comparable
{
    private FileRequirement installation;
    private String environment;
    private String team;
    private String minVersion;
    private String name;
    private Set definedTools;
    private List toolDefinitions;
    /**
     * Environment for the platform's own install directory, created once at class load with its OS
     * state forced to True.
     */
    public static final Environment LOCAL;
    /**
     * Larger values sort earlier in compareOrder; read from the priority attribute, default 0.
     */
    private int priority;

    static
    {
        LOCAL = new Environment("local", Platform.getPlatform().getInstallDir().getPath());
        LOCAL.installation.setOsState(TriState2.True);
    }

    /**
     * Used when building from XML; name and installation stay null until construct runs.
     */
    public Environment()
    {
        definedTools = new HashSet();
        toolDefinitions = new ArrayList();
        minVersion = "";
    }

    public Environment(String name, String installPath)
    {
        this.name = name;
        installation = new FileRequirement(installPath, "", false);
        environment = "";
        team = "";
        minVersion = "";
        definedTools = new HashSet();
    }

    public final String getInstallPath()
    {
        return installation.getFiles();
    }

    public final String getInstallVersion()
    {
        return installation.getOs();
    }

    public final String getEnvironment()
    {
        return environment;
    }

    /**
     * Starts from minVersion and keeps any tool version that is greater by plain String
     * comparison, not by version code, so "1.9.0" ranks above "1.10.0".
     */
    public final String getRequiredVersion()
    {
        String result = minVersion;

        for (Iterator i = definedTools.iterator(); i.hasNext();)
        {
            Tool tool = (Tool)i.next();

            String toolVer = tool.getVersion();

            if(result.compareTo(toolVer) < 0) result = toolVer;
        }

        return result;
    }

    public String toString()
    {
        return name;
    }

    /**
     * Example: priority 5 against 2 gives -1, placing the first one earlier; equal priorities fall
     * back to a case-sensitive name compare and then to the installations' compareByFiles.
     */
    public final int compareOrder(Environment other)
    {
        if (priority > other.priority)
        {
            return -1;
        }
        if (priority < other.priority)
        {
            return 1;
        }
        
        int comparison = name.compareTo(other.name);
        
        if (comparison == 0)
        {
            comparison = installation.compareByFiles(other.installation);
        }

        return comparison;
    }

    public boolean equals(Object other)
    {
        if (other instanceof Environment)
        {
            Environment o = (Environment)other;
            return compareOrder(o) == 0;
        }
        else
        {
            return false;
        }
    }

    public int hashCode()
    {
        return name.hashCode() ^ installation.getFiles().hashCode();
    }

    /**
     * Requires matching installation checksums and a running build whose version code is at least
     * that of minVersion; an empty minVersion scores 0 in VersionUtil.
     */
    public final boolean isSatisfied()
    {
        if (!installation.checksumsMatch()) return false;

        if (!VersionUtil.isVersionAtMost(minVersion, BuildInfo.VERSION)) return false;

        return true;
    }

    public final void addTool(Tool t)
    {
        definedTools.add(t);
    }

	/**
	 * Joins the installation's error text and the version complaint with ", ", using the complaint
	 * alone when the installation reported nothing.
	 */
	public final String checkVersion()
	{
		String message = installation.getErrorMessage();

		if (!VersionUtil.isVersionAtMost(minVersion, BuildInfo.VERSION))
		{
			String reason = "This version of Imogen is " + BuildInfo.VERSION + ", but the minimum specified is " + minVersion;

			if (message.length() == 0)
				message = reason;
			else
				message += ", " + reason;
		}

		return message;
	}

    public final String getTeam()
    {
        return team;
    }

    public final String getName()
    {
        return name;
    }

    public final boolean isAvailable()
    {
        return installation.hasChecksumFlag();
    }

    /**
     * The environment text is shown one line per entry, and the minimum version line appears only
     * when getRequiredVersion is non-empty.
     */
    public void browse(BuildManager job, Collection out)
    {
        out.add("Name: " + name);

        installation.describe(out);
        out.add(new NodeCollection("Environment", new XmlLineList(environment.split("\n"))));
        out.add("Team: " + team);

        String requiredVersion = getRequiredVersion();

        if (requiredVersion.length() > 0)
        {
            out.add("Minimum Version: " + requiredVersion);
        }

        out.add(new NodeCollection("Tools", definedTools));
    }

    public final void setName(String name)
    {
        this.name = name;
    }

    public final void setEnvironment(String environment)
    {
        this.environment = environment;
    }

    public final void setTeam(String team)
    {
        this.team = team;
    }

    public final FileRequirement getInstallation()
    {
        return installation;
    }

    public final boolean isLocal()
    {
        return installation.filesExist();
    }

    public final void setInstallation(FileRequirement installation)
    {
        this.installation = installation;
    }

    /**
     * Rethrows with this environment's name so the message says which installation is missing.
     */
    public final long getInstalledTime()
    {
        try
        {
            return installation.getChecksum();
        }
        catch (BuildException exception)
        {
            throw new BuildException(this + " is not installed: " + exception.getMessage());
        }
    }

    public final boolean isRemote()
    {
        return installation.hasComputedChecksums();
    }

    public final Collection getToolDefinitions()
    {
        return toolDefinitions;
    }

    /**
     * arg must be the owning ToolSet, whose context must already be set. The installation is
     * parsed from this same element before the named attributes; team defaults to the registry's
     * name.
     */
    public void construct(DocumentParser parser, Object arg, XmlElement element) throws LocatedException
    {
        ToolSet toolSet = (ToolSet)arg;

        installation = (FileRequirement)parser.createElement(FileRequirement.class, this, element);

        name = element.getRequiredAttribute("name");
        team = element.getAttribute("team", ParserRegistry.getInstance().getName());
        priority = element.getIntAttribute("priority", 0);
        environment = element.getChildText("environment", "");

        minVersion = element.getAttribute("min-version", "");

        TargetTypes currentTypes = toolSet.getContext().getTargetTypes();

        // Only direct children named tool are considered; a tool is kept only when
        // currentTypes.containsAll accepts its parsed target types, and the others are dropped
        // without a message.
        for (Iterator i = element.getChildren().iterator(); i.hasNext();)
        {
            XmlElement child = (XmlElement)i.next();
            if (child.getName().equals("tool"))
            {
                // What TargetTypes is the tool for?
                TargetTypes targetTypes = TargetTypes.parseTargetTypes(child.getChildText("target-types", ""));

                // Filter the tools based on the current TargetTypes
                if (currentTypes.containsAll(targetTypes))
                {
                    NamedTarget definition = (NamedTarget)parser.createElement(NamedTarget.class, this, child);
                    toolDefinitions.add(definition);
                }
            }
        }
    }

	/**
	 * Casts, so a non-Environment argument throws ClassCastException.
	 */
	public int compareTo(Object other)
	{
		return compareOrder((Environment)other);
	}
}
