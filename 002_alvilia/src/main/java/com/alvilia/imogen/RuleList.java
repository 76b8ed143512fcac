/*
 * Holds an ordered list of ToolStep rules and turns a request for an output path of a target into
 * a BuildJob. makeTarget is the entry point: findMatchingRules picks the applicable rules whose
 * outputs match the path, the target's comparator ranks them, and instantiateRule tries them in
 * turn. instantiateRule resolves each rule input and calls makeTarget again for inputs that must
 * themselves be built, or collectInputs for star inputs. collectInputs, addFromPattern and
 * addMatchedFile expand patterns through further rule searches and files found by the target. The
 * jobs stored on project resources are shared state: a resource that already has a job is reused,
 * not rebuilt.
 */
package com.alvilia.imogen;

import com.alvilia.collect.PathUtils;
import com.alvilia.collect.SortedArraySet;
import com.alvilia.collect.StringList;
import com.alvilia.imogen.builder.BuildSession;
import com.alvilia.imogen.builder.jobs.BuildJob;
import com.alvilia.imogen.builder.jobs.JobSubdivider;
import com.alvilia.imogen.error.LocatedException;
import com.alvilia.imogen.error.XmlElement;
import com.alvilia.imogen.error.XmlProcessor;
import com.alvilia.imogen.exceptions.BuildException;
import com.alvilia.imogen.exceptions.MissingResourceException;
import com.alvilia.imogen.exceptions.NoRuleException;
import com.alvilia.imogen.exceptions.NoToolException;
import com.alvilia.imogen.exceptions.WrappedBuildException;
import com.alvilia.imogen.utils.WildcardFilter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class RuleList 
	extends ArrayList<ToolStep>
	implements Constructible, Browsable, Serializable {
	//
	//	E X T E R N A L   C O N T R A C T  
	//  *************************************
	//  Constructor
	//	n/a
	//
	//  **Metadata
	
	@Override
	public String toString() {
		return Integer.toString(size())+" rules";
	}
	
	/**
	 * Builds a two-part report, applicable rules first and the rest second, each line tab-indented
	 * via describe(); an empty part gets "(none found)". instantiateRule puts it into
	 * missing-resource errors when verbose errors are on.
	 */
	public final String describeApplicability(TargetTypes forTypes) {
		StringBuilder sb = new StringBuilder();
		sb.append("Applicable for "+forTypes+":\n");
		boolean foundOne = false;
		for (int i = 0; i < size(); i++)
			if (get(i).isApplicable(forTypes)) {
				sb.append('\t');
				sb.append(get(i).describe());
				sb.append('\n');
				foundOne = true;
			}
		if (!foundOne)
			sb.append("\t(none found)\n");
		
		sb.append("Not applicable:\n");
		foundOne = false;
		for (int i = 0; i < size(); i++)
			if (!get(i).isApplicable(forTypes)) {
				sb.append('\t');
				sb.append(get(i).describe());
				sb.append('\n');
				foundOne = true;
			}
		if (!foundOne)
			sb.append("\t(none found)\n");
		return sb.toString();
	}

	// 
	//	B U I L D   P R O C E S S   C O N T R A C T
	//	*******************************************
	//	Browsable interface
	//		browse
	//
	
	public void browse(BuildSession session, Collection c) {
		// Exposes every rule to the browser by appending the list itself.
		c.addAll(this);
	}
	
	// 
	//	I N T E R N A L S
	//  *****************
	//
	
	private ArrayList findMatchingRules(Target forTarget, String forName) {
		ArrayList rules = new ArrayList();
		//
		//	Look through all rules, find ones that match outputs and can be applied 
		//  to the target's types
		//
		forName = forName.replace('\\', '/');
		Logger2.getInstance().logRules("Searching for rules matching '"+forName+"'");
		for (int i = 0; i < size(); i++) {
			ToolStep rule = get(i);
			
			if (rule.isApplicable(forTarget)) {
				String m = null;
				boolean foundOne = false;
				// The loop also stops as soon as m is set, so later outputs of the same rule are
				// never tried.
				for (int j = 0; j < rule.getOutputCount() && m == null; j++) {
					String path = ((SourceFile)rule.outputs.get(j)).getPath();
					// Three cases: a '?' in the rule's output makes the output the pattern; a '*'
					// in the requested name makes the name the pattern and the output the
					// candidate; otherwise only a case-insensitive exact match counts, with an
					// empty middle.
					if (path.indexOf('?') != -1) {
						if (ToolStep.matchesSplit('?', path, forName))
							m = ToolStep.extractMiddle('?', path, forName);
					}
					else if (forName.indexOf('*') != -1) {
						if (ToolStep.matchesSplit('*', forName, path))
							m = ToolStep.extractMiddle('*', forName, path);
					}
					else if (path.equalsIgnoreCase(forName))
						m = "";
					else
						m = null;
					if (m != null) {
						Logger2.getInstance().logRules("-> found '"+rule+"' for "+m);
						// The output index j is kept so callers can later pick the same output
						// from the rule or its job.
						rules.add(new RuleMatch(rule, j, m, m));
						foundOne = true;
						break; //	this rule added, no need to look further
					}
				}
				if (!foundOne) {
					if (Logger2.getInstance().isVerboseRules())
						Logger2.getInstance().logRules("xx "+rule+" (outputs="+rule.outputs+") does not match");
				}
			}
			else {
				if (Logger2.getInstance().isVerboseRules())
					Logger2.getInstance().logRules("xx "+rule+" not applicable for "+forTarget.getTargetTypes());
			}
		}
		return rules;
	}


	//
	//	M A K E   T A R G E T
	//  *********************
	//
	public final BuildJob makeTarget(XmlProcessor processor, Target t, String path, boolean must, boolean rebuilding)
		 throws LocatedException, BuildException
	{
		// The resource key is the target name prefixed to the path, so the same path under two
		// targets gives two resources.
		Resource resource = processor.getProject().getResource(t.getName()+path);
		
		// if it has a job already, it's already in the build
		if (resource != null) {
			BuildJob job = resource.getJob();
			if (job != null) {
				 Logger2.getInstance().logRules("** Found existing job, "+job+" **");
				 return job;
			}
		}
		
		RuleList types = t.getLocator();
		
		//	Look for any rules that will create this file.
		//
		Logger2.getInstance().logRules("Searching for rules to make '"+path+"'");
		List rules = findMatchingRules(t, path);
		int c = rules.size();
		// With no rule, must decides between NoRuleException and null; callers passing false then
		// fall back to a file on disk or an optional input.
		if (c == 0) {
			Logger2.getInstance().logRules("No rules found.");
			if (must)
				throw new NoRuleException(path, types, t.getTargetTypes());
			else
				return null;
		}
		
		// The target acts as the Comparator, so its ranking decides which rule is tried first.
		Collections.sort(rules, t);
		
		for (int i = 0; i < c; i++) {
			RuleMatch match = (RuleMatch)rules.get(i);
			// notLast lets a rule with a missing required input return null so the next-ranked
			// rule is tried; the last rule throws instead.
			boolean notLast = i < c - 1;
			BuildJob job = instantiateRule(processor, match.getStep(), t, path, match.getMatch(), match.getMiddle(), must, notLast);
			if (job != null)
				return job;
		}
		if (rebuilding)
			return null;
		throw new MissingResourceException(path);
	}
	
	/**
	 * Collects input resources into ins and output resources into outs as NamedValue2 pairs named
	 * after the rule's input or output, resolves the tool through the target, then creates the
	 * job. Returns null only when a required '?' input is missing and notLast is true.
	 */
	private BuildJob instantiateRule(XmlProcessor processor, ToolStep rule, Target t, String path, String match, String middle, boolean must, boolean notLast)
		throws LocatedException, BuildException
	{
		Logger2.getInstance().logRules("** Instantiating "+rule+" to create "+path);
		
		List ins = new ArrayList(rule.getInputCount());
		try {
			for (int i = 0; i < rule.inputs.size(); i++) {
				SourceFile source = rule.getInput(i);
				String name = source.getName();
								
				// Star inputs take every resource collectInputs finds; the SortedArraySet records
				// them so the gather pass below does not add the same resource twice.
				if (ToolStep.containsStar(source.getPath())) {
					SortedArraySet inputs = new SortedArraySet(Resource.class);
					//	build set of dependency inputs first so we don't add them a 2nd time in a gather
					List a = collectInputs(processor, t, source.getPath(), source.isIntermediate());
					for (Resource aa : ((List<Resource>)a)){
						inputs.appendElement(aa);
						ins.add(new NamedValue2(name, aa));
					}
					//	look for extra gather matches if required
					if (source.isGather()) {
						String glob = t.getName()+source.getPath();
						String dir = PathUtils.directoryWithSlash(glob);
						String baseName = PathUtils.baseName(glob);
						WildcardFilter f = new WildcardFilter(baseName);
						CompositeNode node = processor.getProject().getNode(dir);
						for (Resource r : ((List<Resource>)node.children)) {
							if (!inputs.containsElement(r) && f.accept(null, PathUtils.baseName(r.getLabel()))) {
								if (Logger2.getInstance().isVerboseRules())
									Logger2.getInstance().logRules("-> Found resource '"+r+"'");
								ins.add(new NamedValue2(name, r));
							}
						}
					}
				}
				//	? is filename pattern in the name
				else if (ToolStep.containsSingleChar(source.getPath())) {
					// A '?' input is expanded with the matched text and resolved through the
					// target before it is looked up.
					String expandedPattern = source.expandPattern(match);
					Resource resource = processor.getProject().getResource(t, t.resolveString(processor.getProject(), expandedPattern));
					if (resource.getJob() != null) {//	already in the build
					}
					else {
						// Fallback order: a job made now, then a file already on disk, then
						// dropping an optional input, otherwise a missing resource; must is false
						// so a missing rule yields null, not an exception.
						BuildJob job = makeTarget(processor, t, expandedPattern, false, true);
						if (job != null) {
						}
						else if (resource.isPresent()) {} //	file is found on disk
						else if (rule.getInput(i).isOptional())
							resource = null;
						else {
							// Returning null here unwinds to makeTarget, which goes on to the next
							// ranked rule.
							if (notLast)
								return null; // unwind to the next rule
							makeTarget(processor, t, expandedPattern, false, true);
							// Verbose errors add the applicability report of the target's rule
							// list so the user can see which rules were skipped.
							if (!Logger2.getInstance().isVerboseErrors())
								throw new MissingResourceException(resource);
							else {
								RuleList contexts = t.getLocator();
								throw new MissingResourceException(resource, contexts.describeApplicability(t.getTargetTypes()));
							}
						}
					}
					if (resource != null) {
						ins.add(new NamedValue2(name, resource));
					}
				}
				else {
					// Plain inputs follow the same order; after a job is made the resource is
					// looked up again rather than reused.
					Resource resource = processor.getProject().getResource(t, source.getPath());
					if (resource.getJob() == null) {
						BuildJob job = makeTarget(processor, t, source.getPath(), false, true);
						if (job != null) {
							ins.add(new NamedValue2(name, processor.getProject().getResource(t, source.getPath())));
						}
						else if (resource.isPresent())
							ins.add(new NamedValue2(name, resource));
						else if (!source.isOptional())
							throw new MissingResourceException(resource);
					}
					else
						ins.add(new NamedValue2(name, processor.getProject().getResource(t, source.getPath())));
				}
			}
		}
		catch (MissingResourceException e) {
			// The error is rewrapped with the requested path so it names the output being built as
			// well as the missing input.
			throw new MissingResourceException(e, path);
		}
		
		// Each output pattern is expanded with the middle text, giving the concrete output
		// resources under the target name.
		List outs = new ArrayList(rule.getOutputCount());
		for (SourceFile source : ((List<SourceFile>)rule.outputs))
			outs.add(new NamedValue2( source.getName(), processor.getProject().getResource(t.getName(), source.expandPattern(middle)) ));
		
		// The rule names its tool; the target resolves that name, and a null result means no tool
		// is defined for these target types.
		BuildTool tool = t.resolvePath(rule.tool);
		if (tool == null)
			throw new NoToolException(rule.tool, rule.describe(), t.getResolver(), t.getTargetTypes());

		//	kick off job to make this file
		if (ins.size() == 0 && tool.needsInput())
			throw new BuildException("No inputs to make "+path+ " for "+t.getOutputName());

		BuildJob job;
		// Both branches push a scope and drop any "job" variable first, so values from an
		// enclosing job are not seen while this job is created.
		if (tool.isSubdividable()) {
			
			processor.pushScope();
			processor.removeVariable("job");

			int c = tool.getSubdivisions();
			Logger2.getInstance().logRules("Creating "+c+" subjobs to build "+outs+" from "+ins);
			// The subdivider splits ins and outs across sub-jobs; the returned job takes those
			// sub-jobs as inputs and collates them, hence the " - Collate" label.
			JobSubdivider subdivider = new JobSubdivider(processor.getProject(), processor, tool, ins, outs, t, rule);
			subdivider.subdivide();
			job = new BuildJob(processor, processor.getProject(), t, subdivider.getSubdividedJobs(), outs, rule, subdivider.getTool(), must);
			job.setLabel(job.getLabel()+" - Collate");
			
			processor.popScope();
		}
		else {
			Logger2.getInstance().logRules("Creating job to build "+outs+" from "+ins);

			processor.pushScope();
			processor.removeVariable("job");
			// job.in and job.out are set in the scope before the BuildTool copy and the BuildJob
			// are created, and vanish with popScope.
			processor.putResources("job", "in", ins);
			processor.putResources("job", "out", outs);
			tool = new BuildTool(processor, tool);
			job = new BuildJob(processor, processor.getProject(), t, ins, outs, rule, tool, must);
			processor.popScope();
		}
		
		return job;
	}
	
	//
	//	C O L L E C T   I N P U T S
	//  ***************************
	//
	
	private List collectInputs(XmlProcessor processor, Target t, String path, boolean intermediate)
		throws LocatedException, BuildException
	{
		Logger2.getInstance().logRules("Searching for rules to make "+path);
		
		ArrayList rules = findMatchingRules(t, path);
		List result = new ArrayList();
		int c = rules.size();
		if (c == 0)
			;
		else for (int i = 0; i < c; i++) {
			RuleMatch match = (RuleMatch)rules.get(i);
			
			// Star inputs recurse; intermediate '?' inputs go through a second rule search;
			// non-intermediate '?' inputs are matched directly; plain inputs are built and their
			// output taken.
			for (int j = 0; j < match.getStep().inputs.size(); j++) {
				SourceFile source = match.getStep().getInput(j);
				String name = source.getPath();
				if (ToolStep.containsStar(name)) {
					result.addAll(collectInputs(processor, t, name, source.isIntermediate()));
				}
				else if (ToolStep.containsSingleChar(name) && source.isIntermediate()) {
					addFromPattern(processor, t, path, result, name);
				}
				else if (ToolStep.containsSingleChar(name)) {
					if (!source.isIntermediate())
						addMatchedFile(processor, t, path, result, match, name);
				}
				else {
					String outputName = match.getStep().getOutputName(match.getIndex());
					// makeTarget is called with must and rebuilding false, and the resource is
					// read from the job output at the same index as the matched rule output.
					result.add(makeTarget(processor, t, outputName, false, false).getOutput(match.getIndex()).getValue());
				}
			}
		}
		// Comparison is case-insensitive on normalized labels, so a file already produced by a
		// rule is not added a second time.
		if (!intermediate) {
			//
			//	search for an exact filename (will anyone actually use something like this?)
			//
			StringList pathNames = t.resolveReferences(processor.getProject(), path);
			for (String pathName : pathNames) {
				for (Resource r : ((List<Resource>)result)) {
					if (PathUtils.normalizePath(r.getLabel()).equalsIgnoreCase(pathName)) {
						pathName = null;
						break;
					}
				}
				if (pathName != null) {
					Logger2.getInstance().logRules("Found file '"+pathName+"'");
					result.add(processor.getProject().getResource(t, pathName));
				}
			}
		}
		return result;
	}
	
	/**
	 * For each rule producing the pattern, each of its input paths has '*' and '?' replaced by
	 * that rule's matched text and is passed on to addMatchedFile.
	 */
	private void addFromPattern(XmlProcessor processor, Target t, String sourceName, List files, String pattern)
		throws LocatedException, BuildException {
			ArrayList matches = findMatchingRules(t, pattern);
			for (RuleMatch match : ((ArrayList<RuleMatch>)matches))
			for (int k = 0; k < match.getStep().getInputCount(); k++) {
				addMatchedFile(processor, t, sourceName, files, match, match.getStep().getInput(k).getPath().replace("*", match.getMatch()).replace("?", match.getMatch()));
			}
	}
	
	/**
	 * Finds the rule output whose path equals sourceName with '*' turned into '?', for example
	 * "*.o" into "?.o", then for each file the pattern resolves to, expands that output and
	 * ensures a job produces it. Nothing is added when no output matches or no file is found.
	 */
	private void addMatchedFile(XmlProcessor processor, Target t, String sourceName, List files, RuleMatch match, String pattern)
		throws LocatedException, BuildException {
		//	Output has a filename pattern!
		StringList inputFileNames = t.resolveReferences(processor.getProject(), pattern);
		String pat = sourceName.replace("*", "?");
		int outIndex = -1;
		ToolStep tool = match.getStep();
		for (int i = 0; i < tool.outputs.size(); i++) {
			SourceFile f = (SourceFile)tool.outputs.get(i);
			if (f.getPath().equalsIgnoreCase(pat)) {
				outIndex = i;
				break;
			}
		}
		if (outIndex != -1 && (!inputFileNames.isEmpty())) {
			Logger2.getInstance().logRules("Found "+inputFileNames);
			// When the target is not preserved, the input pattern has no directory and the output
			// name has one, the middle is cut to its base name so the input's directories are not
			// repeated in the output path.
			boolean basename = !t.isPreserved() && pattern.indexOf('/') == -1 && match.getStep().getOutputName(outIndex).indexOf('/') != -1;
			for (String name : inputFileNames) {
				String newMatch = ToolStep.extractMiddle('?', pattern, name);
				String newMiddle = newMatch;
				if (basename)
					newMiddle = PathUtils.baseName(newMiddle);
				String path = ((SourceFile)match.getStep().outputs.get(outIndex)).expandPattern(newMiddle);
				Resource resource = processor.getProject().getResource(t.getName(), path);
				// Each resource is added at most once; a job is created only if the resource has
				// none yet.
				if (!files.contains(resource)) {
					if (resource.getJob() == null) {
						// notLast is false, so a missing input throws instead of returning null; a
						// null job is still turned into an error.
						BuildJob job = instantiateRule(processor, match.getStep(), t, path, newMatch, newMiddle, false, false);
						if (job == null)
							throw new WrappedBuildException("Job not created for "+path);
					}
					files.add(resource);
				}
			}
		}
	}
	
	// 
	//	C O N S T R U C T A B L E   I N T E R F A C E
	//	*********************************************
	//
	public void construct(XmlProcessor processor, Object context, XmlElement e) throws LocatedException {
		ProjectContext project = (ProjectContext)context;
		if (e != null)
		for (XmlElement rule : ((List<XmlElement>)e.getChildren())) {
			if (rule.getName().equals("rule")) {
				// A rule whose target-types (default empty) are not all supported by the project
				// is skipped; other child elements are ignored.
				TargetTypes types = TargetTypes.find(rule.getChildText("target-types", ""));
				if (!project.getTargetTypes().containsAll(types))
					continue; //	not considered
				add((ToolStep)processor.createElement(ToolStep.class, this, rule));
			}
		}
	}
}
