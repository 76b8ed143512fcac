package com.alvilia.imogen.builder.jobs;

import com.alvilia.collect.PathUtils;
import com.alvilia.imogen.BuildTool;
import com.alvilia.imogen.NamedValue2;
import com.alvilia.imogen.RemoteMode;
import com.alvilia.imogen.Target;
import com.alvilia.imogen.ToolStep;
import com.alvilia.imogen.Workspace;
import com.alvilia.imogen.error.LocatedException;
import com.alvilia.imogen.error.XmlProcessor;
import com.alvilia.imogen.exceptions.BuildException;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;

/**
 * Used to split a job based on the number of subdivisions defined for a tool.
 */
public final class JobSubdivider 
{
	private Workspace context;
    private XmlProcessor builder;
    private BuildTool tool;
    private List inputs;
    private List outputs;
    private Target settings;
    private ToolStep settingsKey;
    private String subdivisionName;
    private BuildTool subdivisionTool;
    private List subdividedJobs;
    
    /**
     * Exactly one of settingsKey and subName is non-null, depending on which public constructor
     * was used.
     */
    private JobSubdivider(Workspace context,
                          XmlProcessor builder,
                          BuildTool tool,
                          List inputs,
                          List outputs,
                          Target settings,
                          ToolStep settingsKey,
                          String subName)
	{
		this.context = context;
    	this.builder = builder;
        this.tool = tool;
        this.inputs = inputs;
        this.outputs = outputs;
        this.settings = settings;
        this.settingsKey = settingsKey;
        this.subdivisionName = subName;
	}
	
	public JobSubdivider(Workspace context,
                         XmlProcessor builder,
                         BuildTool tool,
                         List inputs,
                         List outputs,
                         Target settings,
                         ToolStep settingsKey)
	{
		this(context, builder, tool, inputs, outputs, settings, settingsKey, null);
	}
	
	public JobSubdivider(Workspace context,
                         XmlProcessor builder,
                         BuildTool tool,
                         List inputs,
                         List outputs,
                         Target settings,
                         String subdivisionName)
	{
		this(context, builder, tool, inputs, outputs, settings, null, subdivisionName);
	}
	
	public final BuildTool getTool()
	{
		return this.subdivisionTool;
	}
	
	public final List getSubdividedJobs()
	{
		return this.subdividedJobs;
	}
	
	/**
	 * Requires at least one output. With zero subdivisions no split jobs are created.
	 */
	public final void subdivide()
        throws LocatedException, BuildException
	{
		// Split into subdivisions
		int splitCount = tool.getSubdivisions();
		
		// Create a sub-context holding the job's inputs for the subdivisions
		builder.pushScope();
		builder.putResources("job", "in", this.inputs);
		String basedir = settings.getProject2().getConfiguration().getBaseDirectory();
		StringBuilder res = new StringBuilder();
		Formatter formatter = new Formatter(res);
		// Padding width comes from the highest index: 12 subdivisions give 11, so "%02d" and
		// suffixes 00 to 11.
		String fmt = "%0" + Integer.toString(splitCount-1).length() + "d";
		// The first output names the splits. Outside the base directory it is moved to
		// basedir/baseName.
		String outBase = ((NamedValue2)this.outputs.get(0)).getValueType();
		if (!outBase.startsWith(basedir))
		{
			outBase = basedir + "/" + PathUtils.baseName(outBase);
		}
		this.subdividedJobs = new ArrayList(splitCount);
		for (int i=0; i < splitCount; i++)
		{
			// The Formatter appends to res, so res is emptied before each index is formatted.
			res.setLength(0);
			formatter.format(fmt, i);
			String name = outBase + "." + res.toString();
			// Create a new output value for this split
			NamedValue2 subdiv = new NamedValue2("out", this.context.resolveFile(this.settings, name));
			List out = new ArrayList(1);
			out.add(subdiv);
			// Create a context for this new split (this is done
			// in the case of the subdivided job being further divided
			// by another tool)
			builder.pushScope();
			// A per-split scope means "job.out" refers only to this split's output, also for any
			// further subdivision.
			builder.putResources("job", "out", out);
			// Create a sub-tool that has it's subdivision accessible
			// for use in a user-defined tool
			BuildTool sub = this.tool.subdivide(builder, i);
	        BuildJob job = new BuildJob(builder, context, settings, this.inputs, out, settingsKey, sub, false);
	        job.clearSkipped(false);
			// Set the label using the format specified in the target (+ what the tool gives us)
	        if (this.subdivisionName != null)
	        {
	        	 job.setLabel(builder.expandVariables("job", this.subdivisionName + " - $(subdivision)"));
	        }
	        else
	        {
	        	job.setLabel(builder.expandVariables("job", job.getLabel() +  " - $(subdivision)"));
	        }
	        // Clean up
	        this.subdividedJobs.add(subdiv);
			builder.popScope();
		}
		// The outer scope is closed, so the resources published below land in the caller's scope.
		builder.popScope();
		// Flesh out the inputs so that they reference the newly created
		// sub-divided objects
		for (int i=0; i < splitCount; i++)
		{
	        ((NamedValue2)this.subdividedJobs.get(i)).setName("in");
	    }
		// Renamed to "in" above, the split outputs are the collating step's inputs. "job.original"
		// keeps the unsplit inputs.
		builder.putResources("job", "in", this.subdividedJobs);
		builder.putResources("job", "out", this.outputs);
		builder.putResources("job.original", "in", inputs);
		// Create the portion to be executed
		this.subdivisionTool = new BuildTool(builder, this.tool, this.tool.getCollate());
		// Set the max distribution that this tool can be subdivided
		// to: a tool that prefers remote execution is distributed
		// cautiously, any other tool is never executed remotely
		this.subdivisionTool.setDistribution(this.tool.getDistribution() == RemoteMode.Prefer ? RemoteMode.Cautious : RemoteMode.Never );
	}
}
