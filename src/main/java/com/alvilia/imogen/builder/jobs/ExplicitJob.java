/*
 * Builds a job from an XML element that lists explicit inputs and outputs and names either a tool
 * or inline steps, and acts as its own project context so elements created during construction
 * resolve scanners, environment and directories through it. construct is the entry point: inside a
 * pushed builder scope it reads settings, builds the command, validates inputs, registers outputs
 * as generated files, optionally subdivides the work, scans dependencies and finally adds the job
 * to the workspace. The context getters forward to the project stored by construct, so they rely
 * on construct having run first.
 */
package com.alvilia.imogen.builder.jobs;

import com.alvilia.collect.PathUtils;
import com.alvilia.collect.SortedArraySet;
import com.alvilia.imogen.BuildTool;
import com.alvilia.imogen.Constructible;
import com.alvilia.imogen.Described2;
import com.alvilia.imogen.FileSet;
import com.alvilia.imogen.Logger2;
import com.alvilia.imogen.NamedCollection;
import com.alvilia.imogen.NamedValue2;
import com.alvilia.imogen.ProjectContext;
import com.alvilia.imogen.Project;
import com.alvilia.imogen.RemoteMode;
import com.alvilia.imogen.Settings;
import com.alvilia.imogen.StepList;
import com.alvilia.imogen.Target;
import com.alvilia.imogen.TargetTypes;
import com.alvilia.imogen.ThreadMode;
import com.alvilia.imogen.ToolSet;
import com.alvilia.imogen.Workspace;
import com.alvilia.imogen.builder.BuildSession;
import com.alvilia.imogen.error.LocatedException;
import com.alvilia.imogen.error.XmlElement;
import com.alvilia.imogen.error.XmlProcessor;
import com.alvilia.imogen.exceptions.BuildException;
import com.alvilia.imogen.exceptions.InvalidInputException;
import com.alvilia.imogen.exceptions.ToolNotFoundException;
import com.alvilia.imogen.scanners.ReferenceScanner;
import com.alvilia.imogen.scanners.ReferenceScanners;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * A job that is explicitly defined by the user.
 * An explicit job has only inputs, outputs, no dependencies and a specific command 
 * to run.
 */
public class ExplicitJob extends BuildJob
    implements ProjectContext, Constructible, Described2
{
    private Project jobSpec;
    private TargetTypes type;
    private ReferenceScanners referenceScanners;
    private FileSet requirements;

    public ExplicitJob()
    {
        super();
        this.root = true;
        // The job is its own options object, which is why it implements ProjectContext.
        this.options = this;
    }

    public final Project getProject()
    {
        return this.jobSpec;
    }

    public final ProjectContext asContext()
    {
        return this;
    }

    public final String getRootDirectory()
    {
        // The root directory is the job label, which construct sets from the expanded name
        // attribute.
        return this.label;
    }

    public final String getEnvironment()
    {
        // A null environment is reported as an empty string so callers need no null check.
        if (this.environment == null)
        {
            return "";
        }
        return this.environment;
    }

    public final TargetTypes getTargetTypes()
    {
        return this.type;
    }

    public final void setEnvironment(final String environment)
    {
        this.environment = environment;
    }

    public final String getDescription()
    {
        return "";
    }

    public final String describe2()
    {
        return "job";
    }

    public final String getOutputDirectory()
    {
        // jobSpec is assigned in construct; calling this earlier would dereference null.
        return this.jobSpec.getConfiguration().getOutputDirectory();
    }

    public final ReferenceScanner getScanner(final String extension)
    {
        // Scanners exist only when the project's tools element had scanner children, so otherwise
        // every lookup returns null; the argument is first passed through PathUtils.extensionOf.
        if (this.referenceScanners != null)
        {
            return (ReferenceScanner)this.referenceScanners.get(PathUtils.extensionOf(extension));
        }
        return null;
    }

    public final Workspace getRepository()
    {
        return this.jobSpec.getCache();
    }

    @SuppressWarnings("unchecked")
    public void browse(BuildSession session, Collection children)
    {
        super.browse(session, children);

        // requirements is created in construct; the Requires node appears only when it holds at
        // least one file.
        if (!this.requirements.isEmpty())
        {
            children.add(new NamedCollection("Requires", this.requirements));
        }
    }

    public void construct(XmlProcessor builder, Object context, XmlElement element)
        throws LocatedException
    {
        Project project = (Project)context;
        Workspace repo = builder.getProject();
        String toolName;
        this.jobSpec = project;
        this.workingDirectory = builder.getBasePath();
        this.type = TargetTypes.find(element.getAttribute("type", ""));
        List toolSets;
        XmlElement tools = project.getTools();
        // toolSets is assigned inside the condition, so scanners are built only when tools is
        // present and has scanner children.
        if (tools != null && (toolSets = tools.getChildrenNamed("scanner")) != null)
        {
            this.referenceScanners = new ReferenceScanners(builder, this, toolSets);
        }
        toolName = builder.evaluate(element.getAttribute("tool", ""));
        this.requirements = new FileSet(builder, this, element.getChildrenNamed("requires"));
        try
        {
            // Everything created within the job scope is localised
            builder.pushScope();
            // Removing job in the fresh scope stops values from an enclosing scope being used when
            // this job's names are expanded.
            builder.removeVariable("job");
            // Configure the job
            XmlElement settings = element.findChild("settings", null);
            if (settings != null)
            {
                Settings set = (Settings)builder.createElement(Settings.class, this, settings);
                // Settings variables are applied after pushScope, so they disappear again at
                // popScope.
                set.applyVariables(builder);
            }
            // Create the command
            if (toolName.length() > 0)
            {
                // We have a tool!
                BuildTool tool;
                ToolSet toolContainer = (ToolSet)builder.createElement(ToolSet.class, this, tools);
                // The tool is looked up by this job's target type, so the same tool name can
                // resolve differently per type.
                tool = toolContainer.findTool(this.type, toolName);
                if (tool != null)
                {
                    // A tool with a dependency generator is rejected before configure runs.
                    if (tool.getDependencyGenerator() != null)
                    {
                        throw new LocatedException(
                            "Explicit job uses a tool that defines a dependency generator or pre-processor. " +
                            "This is currently unsupported. Hassle maintainer@buildtools.example if you want it!",
                            element
                        );
                    }
                    this.configure(tool);
                    // After configure, the command steps are taken from this.toolSet.
                    this.commands = this.toolSet.getCommand();
                }
                else
                {
                    throw new ToolNotFoundException(toolName, element.toString(), toolContainer, this.type);
                }
            }
            else
            {
                // Build it from the source
                this.commands = (StepList)builder.createElement(StepList.class, this, element);
                // Inline steps carry no tool name, never run remotely, and read their threading
                // mode from the element itself.
                this.commands.setTool("");
                this.buildPolicy = RemoteMode.Never;
                this.threading = ThreadMode.parse(builder, element);
            }
            this.inputs = builder.createElements(NamedValue2.class, this, element.getChildrenNamed("in"));
            this.outputs = builder.createElements(NamedValue2.class, this, element.getChildrenNamed("out"));
            // Check all the inputs are valid
            Iterator i = this.inputs.iterator();
            while (i.hasNext())
            {
                NamedValue2 val = (NamedValue2)i.next();
                
                // Each input must be set or flagged; otherwise construction fails with
                // InvalidInputException carrying the value.
                if ((!val.isSet() && !val.isFlagged())) {
                	throw new InvalidInputException(val.getValue());
                }
            }
            // Add the outputs to the existing list of auto-generated files
            i = this.outputs.iterator();
            while (i.hasNext())
            {
                NamedValue2 val = (NamedValue2)i.next();
                // Each output resource records this job as its producer, and its text is
                // registered with the project as a generated file.
                val.getValue().setJob(this);
                project.addGeneratedFile(val.getValueText());
            }
            // All variables must be set and dependencies known to allow subdivision
            String name = element.getRequiredAttribute("name");
            // Only a subdividable tool set triggers splitting; otherwise the job keeps its single
            // command.
            if (this.toolSet != null && this.toolSet.isSubdividable())
            {
                Target target;
                JobSubdivider subdivider;
                target = new Target(project);
                subdivider = new JobSubdivider(repo, builder, this.toolSet, this.inputs, this.outputs, target, name);
                subdivider.subdivide();
                // The split outputs, renamed in by the subdivider, become this job's inputs, and
                // the subdivider's collating tool replaces the command.
                this.inputs = subdivider.getSubdividedJobs();
                this.configure(subdivider.getTool());
                this.commands = this.toolSet.getCommand();
            }
            else
            {
                // job.in and job.out are published before the StepList is rebuilt with the
                // builder, so the rebuild sees them.
                builder.putResources("job", "in", this.inputs);
                builder.putResources("job", "out", this.outputs);
                this.commands = new StepList(builder, this.commands);
            }
            // The name is expanded only now, after the job resources are published, so it can
            // refer to them.
            this.label = builder.expandVariables("job", name);
            // Job dependency analysis
            this.scanDependencies(builder, repo);
            // Files from requires children become tool dependencies after scanning.
            this.toolDependencies.addAll(this.requirements);
            // Add extra job-based dependencies
            String dependsOn = builder.evaluate(element.getAttribute("depends", "")).trim();
            if (dependsOn.length() > 0)
            {
                this.extraDependents = new SortedArraySet(Job.class);
                // Names are split on commas without trimming each part, so a depends value of "a,
                // b" looks up the set " b".
                String[] names = dependsOn.split(",");
                for (String dependent : names)
                {
                    this.extraDependents.addAll(project.getJobSet(dependent));
                }
            }
            // Registration with the workspace comes last, so a job that failed any check above is
            // never added.
            repo.addJob(this);
            builder.popScope();
        }
        catch (BuildException e)
        {
            // The BuildException is rewrapped as a LocatedException keeping only its message.
            throw new LocatedException(e.getMessage());
        }
        Logger2.getInstance().verbose("Explicit Job created for " + this.outputs);
    }
}
