/*
 * Maps input files to generated resources: each file path is matched against an "in" pattern and
 * rewritten through an "out" template. construct must run before preprocess, since it compiles the
 * pattern, reads the flags and builds the description used in log lines and errors. For every
 * matching file, preprocess registers the output in the target's workspace, makes sure some job
 * produces it, and then either adds the resource to the caller's dependency set or queues its job
 * as a preprocess step of the target.
 */
package com.alvilia.imogen;

import com.alvilia.collect.PathUtils;
import com.alvilia.util.BuildFileSet;
import com.alvilia.imogen.builder.job2.Job;
import com.alvilia.imogen.error.LocatedException;
import com.alvilia.imogen.error.XmlElement;
import com.alvilia.imogen.xml.DocumentParser;
import com.alvilia.imogen.error.BuildRuleException;
import com.alvilia.imogen.error.TargetMissingException;
import com.alvilia.imogen.utils.glob.GlobPattern;

import java.util.Iterator;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Preprocessor implements Constructible {
	private Pattern pattern;

	private String outputPattern;
	
	private boolean regex;

	private boolean optional;
	
	private String description;

	private boolean dependency;
	
	private Relativity inRelative;

	private Relativity outRelative;

	public final void preprocess(Set dependencies, DocumentParser processor, Job job, BuildFile sourceFile, BuildFileSet preprocess) throws LocatedException, BuildRuleException {
		if (!preprocess.isEmpty()) {
			// One matcher is created and reset to each path instead of allocating one per file.
			Matcher m = pattern.matcher("");
			try {
				Target target = (Target) job.getTarget();
				for (Iterator iter = preprocess.iterator(); iter.hasNext();) {
					BuildFile preprocessFile = (BuildFile) iter.next();
					String path;
					if (inRelative == Relativity.Source)
						path = PathUtils.relativeTo(preprocessFile.getFullPath(), PathUtils.directoryWithSlash(sourceFile.getFullPath()));
					else
						path = PathUtils.relativeTo(preprocessFile.getFullPath(), processor.getBasePath());
					m.reset(path);
					if (m.matches()) {
						// Match found
						String result = outputPattern;
						if (regex) {
							// Groups are substituted from the highest number down so that "$1"
							// does not eat the start of "$10": with ten groups, replacing "$1"
							// first would turn "$10" into group 1's text followed by 0.
							for (int i = m.groupCount(); i > 0; i--) {
								String val = "$" + i;
								result = result.replace(val, m.group(i));
							}
						} else {
							// Glob mode puts group 1 in place of every ? in the template.
							result = result.replace("?", m.group(1));
						}
						Logger2.getInstance().logRules("Preprocessing " + preprocessFile + " -> " + result);

						if (outRelative == Relativity.Source)
							result = PathUtils.relativeTo(PathUtils.directoryWithSlash(sourceFile.getFullPath()) + result, target.getName());

						BuildFile resource = target.getWorkspace().addResourceAt(target, result);
						// A resource with no job needs one from the target's job builder; a null
						// job means nothing can build it.
						if (resource.getJob() == null) {
							Job newJob = target.getJobBuilderOf().makeJob(processor, target, result, false, optional);
							if (newJob == null)
								throw new TargetMissingException(resource);
						}

						if (dependency)
							dependencies.add(resource);
						else
							target.addPreprocess(resource.getJob());
					} else {
						Logger2.getInstance().logRules("Not Preprocessing " + path + " (doesn't match " + description + ")");
					}
				}
			} catch (BuildRuleException ex) {
				// Adds this preprocessor's description to the message of any BuildRuleException.
				throw new BuildRuleException(ex.getMessage() + "\n" + "... whilst preprocessing " + description);
			}
		}
	}

	private static String relativeLabel(Relativity relation) {
		if (relation == Relativity.Source)
			return "(source relative)";
		else
			return "(target relative)";
	}

	public void construct(DocumentParser proc, Object arg, XmlElement element) throws LocatedException {
		// dependency defaults to true, regex and optional to false, and both relativities to
		// target.
		dependency = element.getBooleanAttribute("dependency", true);
		regex = element.getBooleanAttribute("regex", false);
		optional = element.getBooleanAttribute("optional", false);

		inRelative = Relativity.parseRelativity(element.getAttribute("in-relative", "target"));
		outRelative = Relativity.parseRelativity(element.getAttribute("out-relative", "target"));
		String inP = proc.evaluate(element.getRequiredAttribute("in"));
		this.pattern = GlobPattern.compile(inP, regex);
		this.outputPattern = proc.evaluate(element.getRequiredAttribute("out"));
		this.description = inP + " " + relativeLabel(inRelative) + " -> " + outputPattern + " " + relativeLabel(outRelative); 
	}
}
