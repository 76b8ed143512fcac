package com.alvilia.imogen.builder.job2;

import com.alvilia.imogen.ConfigEntry;
import com.alvilia.imogen.SendPolicy;
import com.alvilia.imogen.Step;
import com.alvilia.imogen.Target;
import com.alvilia.imogen.Tool;
import com.alvilia.imogen.Workspace;
import com.alvilia.imogen.error.BuildRuleException;
import com.alvilia.imogen.xml.DocumentParser;
import com.alvilia.imogen.error.LocatedException;
import com.alvilia.util.FileUtil;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;

/**
 * Used as a utility class for subdividing jobs
 */
public final class JobSplitter
{

	/** 
	 * The workspace in which the subdivided outputs are resolved
	 */
	private Workspace workspace;
	
	
	/** The context which creates everything and manages variables */
	private DocumentParser context;
	
	/** The tool which is subdivided */
	private Tool spec;

	/** The input and output files */
	private List<ConfigEntry> inputs;
	private List<ConfigEntry> outputs;
	
	private Target scope;
	
	/** The settings that are going to be used */
	private Step settings;
	
	/** The base name of the subdivided jobs */
	private String baseName;
	
	/** After splitting, the tool which collates the subdivisions */
	private Tool remainder;
	
	/** Holds the resultant subdivisions */
	private List<ConfigEntry> subdivisions;
	
	

	/**
	 * Constructor
	 * @param context the context for creating the tool
	 * @param spec the tool
	 * @param inputs the inputs
	 * @param outputs the default output
	 */
	private JobSplitter(Workspace workspace, DocumentParser context, Tool spec, List<ConfigEntry> inputs, List<ConfigEntry> outputs, Target scope, Step settings, String baseName) {
		this.workspace = workspace;
		this.context = context;
		this.spec = spec;
		this.inputs = inputs;
		this.outputs = outputs;
		this.scope = scope;
		this.settings = settings;
		this.baseName = baseName;
	}

	/**
	 * Constructor to enable splitting of explicit compiles
	 * @param context the context for creating the tool
	 * @param spec the tool
	 * @param inputs the inputs
	 * @param outputs the default output
	 */
	public JobSplitter(Workspace workspace, DocumentParser context, Tool spec, List<ConfigEntry> inputs, List<ConfigEntry> outputs, Target scope, Step settings) {
		// baseName is null, so each slice is named after its own job's name.
		this(workspace, context, spec, inputs, outputs, scope, settings, null);
	}
	
	/**
	 * Constructor for jobs named by a base name rather than by settings.
	 * @param context the context for creating the tool
	 * @param spec the tool
	 * @param inputs the inputs
	 * @param outputs the default output
	 * @param baseName the basename of the subdivided job
	 */
	public JobSplitter(Workspace workspace, DocumentParser context, Tool spec, List<ConfigEntry> inputs, List<ConfigEntry> outputs, Target scope, String baseName) {
		// settings is null, and slices are named from baseName.
		this(workspace, context, spec, inputs, outputs, scope, null, baseName);
	}
	
	
	

	/**
	 * Once everything has been split, return the remaining tool so that
	 * another job can be created
	 * @return sub the remaining subdivision
	 */
	public final Tool getRemainder() {
		return this.remainder;
	}
	
	
	/**
	 * Return the list of subdivisions
	 * @return all the subdivisions
	 */
	public final List<ConfigEntry> getSubdivisions() {
		return this.subdivisions;
	}	
	
	

	/**
	 * Uses the current tool to split up the inputs of the build
	 * @throws BuildRuleException on a build rule error
	 */
	public final void split() throws LocatedException, BuildRuleException {		
		// Get the number of splits to use
		int slices = this.spec.getSubdivisions();
		
		// open a variable scope for the subdivisions
		this.context.pushVariables();
		
		// define the job inputs
		context.defineFileResources("job", "in", inputs);
		
		//  make up a configured temporary output for subdivisioned jobs to use
		String installDir = scope.getParent().getDirectory();
		StringBuilder tmp = new StringBuilder();
		Formatter format = new Formatter(tmp);
		// Zero-pad width is the digit count of slices - 1. For example, 12 slices gives "%02d" and
		// suffixes 00 to 11, while 1 slice gives "%01d".
		String pad = "%0" + Integer.toString(slices - 1).length() + "d";
		// Only the first output names the temporaries, so outputs must not be empty.
		String calcPath = outputs.get( 0 ).getHelp();
		// A path outside the install directory is replaced by the install directory plus its file
		// name. For example, with install dir "out", "src/a.lib" becomes "out/a.lib" and the
		// temporaries become "out/a.lib.00" and so on.
		if(!calcPath.startsWith(installDir) ) {
			calcPath = installDir + "/" + FileUtil.baseName(calcPath);
		}
		
		
		// holds the temporary output of each subdivision
		this.subdivisions = new ArrayList<ConfigEntry>(slices);
		
		// loop through each subdivision
		for(int slice = 0; slice < slices; slice++) {
			// reset and push in the new one
			tmp.setLength(0);
			// Formatter appends to tmp, which is cleared at the start of each slice.
			format.format(pad, slice);
			
			// create the scoped output tag
			String suffix = tmp.toString();
			ConfigEntry sliceOutput = new ConfigEntry(
					"out",
					workspace.addResourceAt(scope, calcPath + "." + suffix));
			
			
			// the output list of this subdivision
			List<ConfigEntry> localOutputs = new ArrayList<ConfigEntry>(1);
			localOutputs.add(sliceOutput);
			
			// scope the output of this subdivision
			this.context.pushVariables();
			context.defineFileResources("job", "out", localOutputs);

			// create the new job tool
			Tool sub = spec.subdivide(context, slice);


			// create the job for this subdivision
			Job job = new Job(context, workspace, scope, inputs, localOutputs, settings, sub, false);
			
			
			job.setCacheDisabled(false);
			
			
			// Name the new object
			if(this.baseName != null) {
				// The name is resolved while the slice's scope is still open.
				job.setName( context.resolveValue("job", this.baseName + " - $(subdivision)") );
			}
			else {
				job.setName( context.resolveValue("job", job.getName() + " - $(subdivision)") );
			}
			
			
			// add it to the collection
			this.subdivisions.add(sliceOutput);
			
			this.context.popVariables();
		}
		

		
		// close the variable scope
		context.popVariables();

		// re-configure the temporary outputs to be symbolic inputs
		for(int slice = 0; slice < slices; slice++) {
			// The temporaries are renamed from "out" to "in" because they become the inputs of the
			// collating job.
			this.subdivisions.get(slice).setName("in");
		}
		
		
		// re-reference the locals
		context.defineFileResources("job", "in", subdivisions);
		// job.in now refers to the temporaries, job.out to the final outputs, and job.original.in
		// to the original inputs.
		context.defineFileResources("job", "out", outputs);
		
		// and push out a special variable which contains the original
		context.defineFileResources("job.original", "in", inputs);
		
		// Create the tool which collates the subdivisions. It is only distributed
		// cautiously if the original tool preferred distribution.
		this.remainder = new Tool(this.context, this.spec, this.spec.getCollate());
		// Prefer becomes Cautious, and any other policy becomes Never.
		this.remainder.setDistribute(spec.getDistribute() == SendPolicy.Prefer ? SendPolicy.Cautious : SendPolicy.Never);
	}
}
