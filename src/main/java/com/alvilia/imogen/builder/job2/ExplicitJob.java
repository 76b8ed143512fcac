package com.alvilia.imogen.builder.job2;

import com.alvilia.imogen.BuildContext;
import com.alvilia.imogen.Configuration;
import com.alvilia.imogen.CommandList;
import com.alvilia.imogen.Constructible;
import com.alvilia.imogen.ConfigEntry;
import com.alvilia.imogen.Identifiable;
import com.alvilia.imogen.Logger2;
import com.alvilia.imogen.NodeCollection;
import com.alvilia.imogen.Project;
import com.alvilia.imogen.SendPolicy;
import com.alvilia.imogen.Settings;
import com.alvilia.imogen.TargetTypes;
import com.alvilia.imogen.Target;
import com.alvilia.imogen.ThreadMode;
import com.alvilia.imogen.Tool;
import com.alvilia.imogen.ToolFile;
import com.alvilia.imogen.ToolSet;
import com.alvilia.imogen.TtyMode;
import com.alvilia.imogen.Workspace;
import com.alvilia.imogen.builder.BuildManager;
import com.alvilia.imogen.eval.ArtifactNamesValue;
import com.alvilia.imogen.error.BuildRuleException;
import com.alvilia.imogen.error.TargetMissingException;
import com.alvilia.imogen.error.ToolNotFoundException;
import com.alvilia.imogen.scanners.ReferenceScanner;
import com.alvilia.imogen.scanners.ReferenceScanners;
import com.alvilia.imogen.xml.DocumentParser;
import com.alvilia.imogen.error.LocatedException;
import com.alvilia.imogen.error.XmlElement;
import com.alvilia.util.BuildFileSet;
import com.alvilia.util.FileUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A job defined directly by an XML element that serves as its own build context.
 */
public class ExplicitJob extends Job implements BuildContext, Identifiable, Constructible {


	private Project definition;
	
	/** The type of the new job */
	private TargetTypes type;	


	/** scanners made availabe for the custom compiles */
	private ReferenceScanners scanners;
	
	/** A set of files which must exist */
	private ArrayList requirements;
	
	/**
	 * Default constructor
	 */
	public ExplicitJob() {
		super();
		// The job is its own context, which matches getTarget.
		this.buildContext = this;
	}

	
	
	
	
	public final Project getRoot() {
		return definition;
	}



	@Override
	public final BuildContext getTarget() {
		return this;
	}



	public final String getDisplayName() {
		return name;
	}



	public final TargetTypes getTargetTypes() {
		return type;
	}



	@Override
	public final String getLabel() {
		return ""; 
	}
	
	
	public final String getKind() {
		return "job"; 
	}
	
	
	public final String getToolName() {
		return definition.getConfiguration().getName();
	}

	public final Configuration getConfiguration() {
		return definition.getConfiguration();
	}
	

	public final ReferenceScanner getScanner(String id) {
		// The id is normalised before lookup, so different spellings of the same path find the
		// same scanner. Returns null when no scanners were defined.
		return scanners != null ? scanners.get( FileUtil.normalize(id) ) : null;
	}



	/**
	 * @return the workspace
	 */
	public final Workspace getWorkspace() {
		return definition.getCache();
	}



	@Override
	public void browse(BuildManager manager, Collection nodes) {
		super.browse(manager, nodes);
		
		if(!requirements.isEmpty()) {
			nodes.add(new NodeCollection( "Requires", requirements));
		}
	}
	
	
	/**
	 * Order matters here. Inputs must pass their check before outputs are claimed, and the name is
	 * resolved only after the job's file resources are defined. Any BuildRuleException is rethrown
	 * as an LocatedException.
	 */
	public void construct(DocumentParser parser, Object parent, XmlElement element) throws LocatedException {
		Project definition = (Project)parent;
		Workspace workspace = parser.getProject();
		
		this.definition = definition;
		this.workingDir = parser.getBasePath();
		this.type = TargetTypes.parseTargetTypes(element.getAttribute("type", ""));


		// set up a scanner context to search for include files
		XmlElement tools = definition.getTools();
		// create scanners if available
		List scannerElements;
		if(tools != null && (scannerElements = tools.getChildrenNamed("scanner")) != null) {
			this.scanners = new ReferenceScanners(parser, this, scannerElements);
		}
		
		// find out which tool is supposed to be used
		String toolName = element.getAttribute("tool", "");
		toolName = parser.resolveValue(null, toolName);
		
		// find out what files are required for this tool to work
		List<ToolFile> needs = ToolFile.readFiles(
				element.getChildrenNamed("requires"),
				"requires");
		
		
		try {
			// Required files are resolved before the job's variable scope is opened.
			this.requirements = new ArrayList(ToolFile.findRequiredFiles(parser, this, needs, this));
		} catch (BuildRuleException e) {
			throw new LocatedException(e.getMessage());
		}
		

		try {
			// create an encapsulation scope for storing local variables
			parser.pushVariables();
			
			// clear any existing job variable
			parser.removeVariable( "job" );
			
			
			// create settings if they are needed
			XmlElement settingsTag = element.findChild("settings", null);
			if(settingsTag != null) {
				Settings settings = (Settings)parser.createElement(Settings.class, this, settingsTag);
				settings.applyVariables(parser);
			}
			
			
			// create dependencies on other jobs
			String dependsOn = element.getAttribute("depends", "");
			// Depends is a comma-separated list of job set names, such as "libs,tools". Names are
			// not trimmed after splitting, so there must be no spaces around the commas.
			dependsOn = parser.resolveValue(null, dependsOn).trim();
			
			if(dependsOn.length() > 0) {
				this.explicitDependencies = new BuildFileSet(Job.class);
				for(String d : dependsOn.split(",")) {
					if(definition.getJobSet(d) == null)
						throw new BuildRuleException("Job: " + d + " does not exist");
					
					this.explicitDependencies.addAll(definition.getJobSet(d));
				}
				
				// Exposes the combined outputs of every named job set as the job variable
				// jobsets.out.
				parser.setVariable("job", "jobsets.out", new ArtifactNamesValue(this.explicitDependencies));
			}
	
						
			// Resolve the toolName
			if(toolName.length() > 0) {
				// This is a tool based explicit job
				ToolSet set = (ToolSet)parser.createElement(ToolSet.class, this, tools);	
				Tool spec = set.findTool(this.type, toolName, parser);
				if(spec == null) {
					throw new ToolNotFoundException(toolName, element.toString(), set, this.type);
				}
				else if(spec.getDependencyGenerator() != null) {
					// Tools that define a dependency generator are rejected for explicit jobs.
					throw new LocatedException("Explicit job uses a tool that defines a dependency generator"
							+ " or pre-processor. This is currently unsupported. Hassle maintainer@tools.example if you want it!", element);
				}
				this.setTool(spec);
				this.commands = this.tool.getCommands();				
			}
			else { // This is a raw explicit job
				this.commands = (CommandList)parser.createElement(CommandList.class, this, element);
				this.commands.setTool(element.getChildText("environment", ""));
				// Raw jobs are never sent, and their thread and tty modes come from the element's
				// attributes.
				this.config = SendPolicy.Never;
				this.threadMode = ThreadMode.parse(parser, element);
				this.outputMode = TtyMode.fromAttributes(parser, element);
			}
			
			
			// loop over each of the inputs of the job
			this.inputs = parser.createElements(ConfigEntry.class, this, element.getChildrenNamed("in"));
			this.outputs = parser.createElements(ConfigEntry.class, this, element.getChildrenNamed("out"));
			
			
			// Check that every input can be found
			for(ConfigEntry input : (List<ConfigEntry>)this.inputs)
				if(!(input.isDefault() || input.isEnabled()))
					throw new TargetMissingException(input.getSetting());
			
			
			
			// Assign the outputs to this job once the inputs have been checked
			for(ConfigEntry output : (List<ConfigEntry>)this.outputs) {
				// Outputs are claimed only after every input has passed, so a rejected element
				// assigns no outputs.
				output.getSetting().assignJob(this);
				definition.addGeneratedFile(output.getTitle());
			}
			
			
			// The name is read raw here and resolved later, once the job's in and out resources
			// exist.
			String jobName = element.getRequiredAttribute("name");
			
			
			// When subdivided, the inputs become the temporary outputs of each slice and the tool
			// becomes the collating tool.
			if(this.tool != null && this.tool.isSubdivide()) {
				// split the job into subdivisions
				Target scope = new Target(definition);
				JobSplitter splitter = new JobSplitter(workspace, parser, this.tool, this.inputs, this.outputs, scope, jobName);
				splitter.split();
				
				// Set the state with the newly subdivided stuff
				this.inputs = splitter.getSubdivisions();
				this.setTool(splitter.getRemainder());
				this.commands = this.tool.getCommands();
			}
			else {
				parser.defineFileResources("job", "in", this.inputs);
				parser.defineFileResources("job", "out", this.outputs);
				// Commands are rebuilt against the job resources defined just above.
				this.commands = new CommandList(parser, this.commands);			
			}

			
			
			this.setName(parser.resolveValue("job", jobName));
			
			this.resolveDependencies(parser, workspace);


			// add on the job scoped dependencies too
			this.toolDependencies.addAll(this.requirements);

			// finally add the built job to the workspace
			workspace.addJob(this);

			
			// close the scope
			parser.popVariables();
		} catch (BuildRuleException exception) {
			throw new LocatedException(exception.getMessage());
		}

		Logger2.getInstance().logVerbose("Explicit Job created for " + this.outputs);

		return;
	}


}
