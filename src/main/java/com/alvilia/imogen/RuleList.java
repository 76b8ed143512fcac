/*
 * Holds the build rules (Step objects) allowed for a build context and turns a requested output
 * name into a Job. makeJob enters resolveJob, which reuses a job already attached to the file, or
 * asks matchRules for candidate rules and tries them in the creator's order through
 * instantiateRule. instantiateRule resolves each rule input, recursing into resolveJob for single
 * files and into findTargets, addInputsForPattern and addFileInput for wildcard patterns, then
 * builds one Job or a split set of subjobs. A depth counter passed through every recursive call
 * bounds the nesting, and the DocumentParser's variable stack scopes per-job variables.
 */
package com.alvilia.imogen;

import com.alvilia.imogen.xml.DocumentParser;
import com.alvilia.imogen.error.LocatedException;
import com.alvilia.imogen.error.XmlElement;
import com.alvilia.imogen.builder.BuildManager;
import com.alvilia.imogen.builder.job2.Job;
import com.alvilia.imogen.builder.job2.JobSplitter;
import com.alvilia.imogen.error.BuildException;
import com.alvilia.imogen.error.BuildRuleException;
import com.alvilia.imogen.error.RuleNotFoundException;
import com.alvilia.imogen.error.TargetMissingException;
import com.alvilia.imogen.error.ToolNotFoundException;
import com.alvilia.imogen.utils.WildcardFilter;
import com.alvilia.util.BuildFileSet;
import com.alvilia.util.FileUtil;
import com.alvilia.util.XmlLineList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class RuleList extends ArrayList implements Constructible, Browsable, Serializable
{
	public String toString () { return size() + " rules"; }

	/**
	 * Lists every rule's describe() text in two sections, those applicable to the target type and
	 * those not, writing "(none found)" under an empty section; instantiateRule puts this text
	 * into verbose missing-target errors.
	 */
	public final String describeApplicability (TargetTypes targetType)
	{
		StringBuilder buf = new StringBuilder();

		buf.append ("Applicable for " + targetType + ":\n");
		boolean atLeastOne = false;
		for (int a=0; a<size(); a++)
		{
			if (((Step) get (a)).isApplicable (targetType))
			{
				buf.append ('\t');
				buf.append (((Step) get (a)).describe());
				buf.append ('\n');
				atLeastOne = true;
			}
		}

		if (!atLeastOne) buf.append ("\t(none found)\n");
		buf.append ("Not applicable:\n");
		atLeastOne = false;

		for (int a=0; a<size(); a++)
		{
			if (!((Step) get (a)).isApplicable (targetType))
			{
				buf.append ('\t');
				buf.append (((Step) get (a)).describe());
				buf.append ('\n');
				atLeastOne = true;
			}
		}

		if (!atLeastOne) buf.append ("\t(none found)\n");

		return buf.toString ();
	}

	public void browse (BuildManager parsedProject, Collection targets)
	{
		targets.addAll (this);
	}

	/**
	 * Collects a RuleMatch for each rule applicable to target whose output matches name, after
	 * backslashes in name become slashes; only the first matching output of a rule is taken, and
	 * an empty list means no rule fits.
	 */
	private ArrayList matchRules (Target target, String name)
  {
		ArrayList possibleOutputs = new ArrayList ();
  	String filename = name.replace ('\\', '/');
  	Logger2.getInstance().logVerboseRules ("Searching for rules matching '" + filename + "'");
    for (int a=0; a<size(); a++)
    {
      Step rule = (Step) get (a);

      if (rule.isApplicable (target))
      {
				boolean foundMatch = false;

				for (int b = 0; b<rule.getOutputCount(); b++)
				{
					String currentName = rule.getOutput (b).getPath();
					String wildcard = null;

					// A '?' in the rule's output makes the output the pattern, matched against the
					// concrete name; the part the '?' stands for becomes the wildcard.
					if (currentName.indexOf ('?') != -1)
					{
						if (Step.matchesAroundSeparator ('?', currentName, filename))
						{
							wildcard = Step.extractWildcardPart ('?', currentName, filename);
						}
					}
					else if (filename.indexOf ('*') != -1)
					{
						// Here the requested name is the pattern: its '*' is matched against the
						// rule's literal output, so the arguments are swapped compared with the
						// '?' case.
						if (Step.matchesAroundSeparator ('*', filename, currentName))
						{
							wildcard = Step.extractWildcardPart ('*', filename, currentName);
						}
					}
					else
					{
						// A literal output must equal the name ignoring case; the empty wildcard
						// still counts as a match, because only null means no match.
						if (currentName.equalsIgnoreCase (filename)) wildcard = "";
					}

					if (wildcard != null)
					{
						Logger2.getInstance().logVerboseRules ("-> found '" + rule + "' for " + wildcard);
						// The same string is passed as both the wildcard and the wildcard part.
						possibleOutputs.add (new RuleMatch (rule, b, wildcard, wildcard));
						foundMatch = true;
						break;
					}
				}

				if (!foundMatch && Logger2.getInstance().isVerboseRules ())
				{
					Logger2.getInstance()
							   .logVerboseRules ("xx " + rule + " (outputs=" + rule.outputs + ") does not match");
				}
			}
			else
			{
				if (Logger2.getInstance().isVerboseRules ())
					Logger2.getInstance().logVerboseRules ("xx " + rule + " not applicable for " + target.getTargetTypes ());
			}
    }

    return possibleOutputs;
  }

	public final Job makeJob (DocumentParser state, Target creator, String name,
		boolean isRequired, boolean isDynamic)
		throws LocatedException, BuildRuleException
	{
		// Starts the recursion with a depth budget of 200; each callee decrements its own copy, so
		// this limits nesting depth, not the total number of calls.
		return resolveJob (200, state, creator, name, isRequired, isDynamic);
	}

	private Job instantiateRule (
		int depth,
		DocumentParser state, Step rule, Target creator, String outputIdentifier,
		String wild, String wildcardPart, boolean isRequired, boolean isDynamic)
		throws BuildRuleException, LocatedException
	{
		// The post-decrement tests the value received: a call given 0 throws, while one given 1
		// runs and hands 0 to its nested calls.
		if (depth-- == 0) throw new BuildRuleException ("Maximum recursion depth reached");
		Logger2.getInstance().logVerboseRules ("** Instantiating " + rule + " to create " + outputIdentifier);

    List inputs = new ArrayList (rule.getInputCount());
    List outputs = new ArrayList (rule.getOutputCount());
		try
		{
			for (int a=0; a<rule.inputs.size(); a++)
			{
				BuildOutput input = rule.getInput (a);

				String facet = input.getName();
				String inputName = input.getPath();

				// Multi-character pattern: every file findTargets returns becomes an input under
				// the same facet.
				if (Step.hasMultiCharWildcard (inputName))
				{
					BuildFileSet addedFiles = new BuildFileSet (BuildFile.class);
					List names = findTargets (depth, state, creator, inputName, input.isIntermediate ());
					for (Iterator i = names.iterator(); i.hasNext();)
					{
						BuildFile inputFile = (BuildFile) i.next();
						addedFiles.add (inputFile);
						inputs.add (new ConfigEntry (facet, inputFile));
					}

					// Gather inputs also scan the jobs of the matching folder under the creator's
					// working directory. They add each file whose base name passes the wildcard
					// filter and that findTargets did not already supply.
					if (input.isGather ())
					{
						inputName = creator.getWorkingDir () + input.getPath ();
						String basePath = FileUtil.directoryWithSlash (inputName);
						WildcardFilter filter = new WildcardFilter (FileUtil.baseName (inputName));
						TargetGroup baseFolder = state.getProject ().getFolder (basePath);
						Iterator sources = baseFolder.getJobs ().iterator ();
						while (sources.hasNext ())
						{
							BuildFile file = (BuildFile) sources.next ();
							if (!addedFiles.contains (file))
							{
								if (filter.accept (null, FileUtil.baseName (file.getName ())))
								{
									if (Logger2.getInstance().isVerboseRules ())
									{
										Logger2.getInstance()
													 .logVerboseRules ("-> Found resource '" + file + "'");
									}
									inputs.add (new ConfigEntry (facet, file));
								}
							}
						}
					}
				}
				else if (Step.hasSingleCharWildcard (inputName))
				{
					// Single-character pattern: the match's wildcard is substituted into the input
					// and the name goes through the creator's transform. A job is then resolved
					// for it unless the file already has one.
					String substitutedInput = input.substitute (wild);
					BuildFile file = state.getProject().addResourceAt (creator, creator.applyTransform (state.getProject (), substitutedInput));
					Job job = file.getJob ();
					if (job == null)
					{
						job = resolveJob (depth, state, creator, substitutedInput, false, true);
						// No job could be made and the file is absent: a required input fails the
						// rule, while an optional one is dropped by setting file to null.
						if (job == null && !file.exists ())
						{
							if (!rule.getInput (a).isOptional ())
							{
								// isDynamic is true when resolveJob has another candidate rule
								// left. Returning null here hands control back to it to try the
								// next one.
								if (isDynamic) return null;
								resolveJob (depth, state, creator, substitutedInput, false, true);
								// With verbose errors on, the exception carries the applicable and
								// not-applicable rule listing for the creator's target types.
								if (Logger2.getInstance().isVerboseErrors ())
								{
									throw
											new TargetMissingException (file,
																							creator.getJobBuilderOf ().describeApplicability (creator.getTargetTypes ()));
								}
								else
								{
									throw new TargetMissingException (file);
								}
							}
							else
							{
								file = null;
							}
						}
					}

					if (file != null) inputs.add (new ConfigEntry (facet, file));
				}
				else
				{
					// Literal input: the code uses the file's existing job, resolves a new one, or
					// accepts a file already on disk; only a missing non-optional input throws.
					BuildFile file = state.getProject().addResourceAt (creator, inputName);
					Job job = file.getJob ();
					if (job == null)
					{
						job = resolveJob (depth, state, creator, inputName, false, true);
						if (job != null)
						{
							inputs.add(new ConfigEntry(facet, state.getProject().addResourceAt(creator, inputName)));
						}
						else if (file.exists())
						{
							inputs.add (new ConfigEntry (facet, file));
						}
						else if (!input.isOptional ())
						{
							throw new TargetMissingException (file);
						}
					}
					else
					{
						inputs.add(new ConfigEntry(facet, state.getProject().addResourceAt(creator, inputName)));
					}
				}
			}
		}
		catch (BuildRuleException e)
		{
			// Rewraps the failure with the output name and rule description, so nested failures
			// form a chain from the requested target down to the failing input.
			throw new BuildRuleException (e, outputIdentifier + "\t\t(" + rule.describe () + ")");
		}

		// Outputs are registered under the creator's working directory, with the wildcard part
		// substituted into each output pattern.
		for (Iterator i = rule.outputs.iterator(); i.hasNext();)
    {
      BuildOutput output = (BuildOutput) i.next();
			BuildFile file = state.getProject().addResource (creator.getWorkingDir (), output.substitute (wildcardPart));
      outputs.add (new ConfigEntry (output.getName(), file));
    }

    Job job;
  	Tool tool = creator.resolveJob (rule.tool, state);
  	if (tool == null) throw new ToolNotFoundException (rule.tool, rule.describe(), creator.getBuilderFactory(), creator.getTargetTypes());

    // A tool that needs input cannot run with an empty input list, for example when a wildcard
    // input matched no files.
    if (inputs.size() == 0 && tool.isNeedsInput ())
    {
      throw new BuildRuleException ("No inputs to make " + outputIdentifier + " for " + creator.getKey ());
    }

		// For subdividing tools, the JobSplitter divides the inputs among subjobs. The returned
		// job is built from the splitter's subdivisions and remainder, and its name gets a " -
		// Collate" suffix.
		if (tool.isSubdivide ())
		{
			// Variables are pushed and "job" is removed so the split runs without an enclosing
			// job's variables; the pop after building restores the caller's scope.
			state.pushVariables();
			state.removeVariable ("job");

			int subdivisions = tool.getSubdivisions ();

			Logger2.getInstance().logVerboseRules ("Creating " + subdivisions + " subjobs to build " + outputs + " from " + inputs);

			JobSplitter js = new JobSplitter (state.getProject (), state, tool, inputs, outputs, creator, rule);
			js.split ();
			job = new Job (state, state.getProject (), creator, js.getSubdivisions(), outputs, rule, js.getRemainder(), isRequired);
			job.setName (job.getName() + " - Collate");
			state.popVariables();
		}
		else
		{
			Logger2.getInstance().logVerboseRules ("Creating job to build " + outputs + " from " + inputs);
			state.pushVariables();
	    state.removeVariable("job");
	    // job.in and job.out are defined before the Tool copy and the Job are created, and are
	    // popped only afterwards, so both are built while these variables are in scope.
	    state.defineFileResources("job", "in", inputs);
			state.defineFileResources("job", "out", outputs);
			Tool newTool = new Tool (state, tool);
			job = new Job (state, state.getProject (), creator, inputs, outputs, rule, newTool, isRequired);
			state.popVariables();
		}
		return job;
	}

	/**
	 * Returns the job that makes outputIdentifier in the creator's working directory. An existing
	 * job attached to that file wins; otherwise matching rules are tried in order and the first
	 * job instantiated is returned.
	 */
	private Job resolveJob (
		int depth,
		DocumentParser state,
		Target creator, String outputIdentifier, boolean isRequired, boolean isDynamic)
		throws LocatedException, BuildRuleException
	{
		if (depth-- == 0) throw new BuildRuleException ("Maximum recursion depth reached");

		BuildFile targetFile = state.getProject().findResource (creator.getWorkingDir () + outputIdentifier);
		if (targetFile != null)
		{
			Job job = targetFile.getJob ();
			if (job != null)
			{
				Logger2.getInstance().logVerboseRules ("** Found existing job, " + job + " **");
				return job;
			}
		}

		RuleList rules = creator.getJobBuilderOf ();
		Logger2.getInstance().logVerboseRules ("Searching for rules to make '" + outputIdentifier + "'");
		List ruleNames = matchRules (creator, outputIdentifier);

    final int outputCount = ruleNames.size();
		if (outputCount == 0)
    {
      Logger2.getInstance().logVerboseRules ("No rules found.");
      // With no matching rule, a required output fails with the creator's rule list and target
      // types; otherwise null lets the caller fall back, for example to a file already on disk.
      if (isRequired) throw new RuleNotFoundException (outputIdentifier, rules, creator.getTargetTypes());
      return null;
    }
    else
    {
  		// The creator doubles as the Comparator that decides which candidate is tried first.
  		Collections.sort (ruleNames, creator);
    	for (int a=0; a<outputCount; a++)
    	{
				try
				{
	    		RuleMatch v = (RuleMatch) ruleNames.get (a);
	        // isDynamic is true for every candidate but the last, so only a non-final candidate
	        // may give up with null. With three matches, candidates 0 and 1 get true and candidate
	        // 2 gets false.
	        Job job = instantiateRule (depth,
																	 state, v.getRule(), creator, outputIdentifier,
																	 v.getWildcard(), v.getWildcardPart(),
																	 isRequired, a < outputCount - 1);
					if (job != null) return job;
				}
				catch (BuildRuleException e)
				{
					// Adds the requested output to the error chain and rethrows, which ends the
					// loop at the first failing candidate.
					throw new BuildRuleException (e, outputIdentifier);
				}
    	}
    }

  	if (isDynamic) return null;
    throw new TargetMissingException (outputIdentifier);
	}

  /**
   * Expands a multi-character pattern into a list of BuildFiles by following each matching rule's
   * inputs according to their kind. When the last argument is false, it also adds files named by
   * the target's transforms of the pattern, unless an entry with the same normalized name is
   * already in the list.
   */
  private List findTargets (int depth, DocumentParser state, Target t, String name, boolean isRequired)
    throws LocatedException, BuildRuleException
  {
		if (depth-- == 0) throw new BuildRuleException ("Maximum recursion depth reached");

  	Logger2.getInstance().logVerboseRules ("Searching for rules to make " + name);
  	try
  	{
  		ArrayList possibleOutputs = matchRules (t, name);

			ArrayList newInputs = new ArrayList ();
			if (possibleOutputs.size() > 0)
			{
		    for (int b=0; b<possibleOutputs.size(); b++)
		    {
					RuleMatch v = (RuleMatch) possibleOutputs.get (b);

					Step rule = v.getRule();

					for (int index = 0; index < rule.inputs.size(); index++)
					{
						BuildOutput buildOutput = v.getRule().getInput(index);
						String path = buildOutput.getPath();
						if (Step.hasMultiCharWildcard (path))
						{
							findTargets (depth, state, t, path, buildOutput.isIntermediate ());
						}
						else if (Step.hasSingleCharWildcard (path) && buildOutput.isIntermediate ())
						{
							// A '?' input marked intermediate is itself produced by rules, so
							// addInputsForPattern looks for the rules that make it.
							addInputsForPattern (depth, state, t, name, newInputs, path);
						}
						else if (Step.hasSingleCharWildcard (path))
						{
							if (!buildOutput.isIntermediate ()) addFileInput (depth, state, t, name, newInputs, v, path);
						}
						else
						{
							// A literal input resolves to the job for the matched rule's
							// responsible output, and the setting of that job's output entry is
							// what gets added.
							newInputs.add (resolveJob (depth,
																				 state, t, v.getRule().getOutputName (v.getOutputIndex()), false, false)
																				 .getOutput (v.getOutputIndex()).getSetting ());
						}
					}
				}
			}

			if (!isRequired)
			{
				XmlLineList fileNames = t.applyTransforms (state.getProject (), name);
				for (Iterator i = fileNames.iterator(); i.hasNext();)
				{
					String fileName = (String) i.next();
		    	for (Iterator j = newInputs.iterator(); j.hasNext();)
		    	{
		    		BuildFile file = (BuildFile) j.next ();
						// The comparison is case-insensitive on the normalized name, so a file
						// already produced by a rule is not added a second time.
						if (FileUtil.normalize (file.getName ()).equalsIgnoreCase (fileName))
						{
							fileName = null;
							break;
						}
					}

					if (fileName != null)
					{
						Logger2.getInstance().logVerboseRules ("Found file '" + fileName + "'");
						BuildFile file = state.getProject().addResourceAt (t, fileName);
						if (!newInputs.contains(file)) newInputs.add(file);
					}
				}
			}

			return newInputs;
  	}
  	catch (BuildRuleException e)
  	{
  		throw new BuildRuleException (e, name);
  	}
  }

  /**
   * Finds the rules whose outputs match path and replaces every '*' and '?' in each of their
   * inputs with the match's wildcard. Each resulting name goes to addFileInput.
   */
  private void addInputsForPattern (
  	int depth,
  	DocumentParser state, Target t, String name, List newInputs, String path)
  	throws LocatedException, BuildRuleException
  {
		if (depth-- == 0) throw new BuildRuleException ("Maximum recursion depth reached");

		ArrayList possibleOutputs = matchRules (t, path);

		for (Iterator i = possibleOutputs.iterator(); i.hasNext();)
		{
			RuleMatch v = (RuleMatch) i.next();
			for (int index = 0; index < v.getRule().getInputCount(); index++)
			{
				Step step = v.getRule();
				String wildChar = v.getWildcard();
				String inputName = step.getInput(index).getPath();
				inputName = inputName.replace ("*", wildChar);
				inputName = inputName.replace ("?", wildChar);
				addFileInput (depth, state, t, name, newInputs, v, inputName);
			}
		}
	}

  /**
   * Turns each file matched by path into an output of the rule in v and adds it to newInputs,
   * instantiating the rule for any output without a job. The responsible output is the one whose
   * path equals name with '*' turned into '?'. Nothing is added if no output matches or the
   * transforms find no files.
   */
  private void addFileInput (
  	int depth,
  	DocumentParser state,
  	Target t, String name, List newInputs, RuleMatch v, String path)
  	throws LocatedException, BuildRuleException
  {
		if (depth-- == 0) throw new BuildRuleException ("Maximum recursion depth reached");

		XmlLineList fileNames = t.applyTransforms (state.getProject (), path);
  	Step step = v.getRule();

    int responsibleOutput = -1;
    String outputPattern = name.replace ("*", "?");
    for (int c = 0; c<step.outputs.size(); c++)
    {
      if (((BuildOutput) step.outputs.get (c)).getPath().equalsIgnoreCase (outputPattern))
      {
        responsibleOutput = c;
        break;
      }
    }

    if (responsibleOutput == -1 || fileNames.isEmpty ()) return;

		Logger2.getInstance().logVerboseRules ("Found " + fileNames);

		// Names are mangled only when the input path has no folder but the responsible output has
		// one. Mangle without preserve-paths folds the folder into a prefix, no mangle and no
		// preserve-paths keeps just the base name, and preserve-paths keeps the wildcard as it is.
		boolean mangleNames = path.indexOf ('/') == -1 && v.getRule().getOutputName (responsibleOutput).indexOf ('/') != -1;
		boolean wholesalemangleNames = t.isMangle() && !t.isPreservePaths() && mangleNames;
		boolean replaceSlashes = !wholesalemangleNames && !t.isPreservePaths() && mangleNames;

		for (Iterator i = fileNames.iterator(); i.hasNext();)
		{
			String wildcard = Step.extractWildcardPart ('?', path, (String) i.next());
			String fileName = wildcard;

			if (replaceSlashes)
			{
				fileName = FileUtil.baseName (wildcard);
			}
			else if (wholesalemangleNames)
			{
				String folder = FileUtil.directoryWithSlash (fileName);
				if (!folder.equals ("./"))
				{
					// First '..' becomes '_', then every '/' becomes '_'. So a folder part
					// '../src/' gives the prefix '__src_' and the name '__src_/' plus the base
					// name.
					String fileNamePrefix = folder.replaceAll ("\\.\\.", "_");
					fileNamePrefix = fileNamePrefix.replaceAll ("/", "_");
					fileName = fileNamePrefix + '/' + FileUtil.baseName (fileName);
				}
			}

			String outputName = v.getRule().getOutput (responsibleOutput).substitute (fileName);
			BuildFile file = state.getProject().addResource (t.getWorkingDir (), outputName);
			try
			{
				// Files already in the list are skipped, so a file reached through two patterns is
				// instantiated and added only once.
				if (!newInputs.contains (file))
				{
					if (file.getJob () == null)
					{
						// isDynamic is false here, so a missing required single-character input
						// throws instead of returning null.
						Job forgedJob = instantiateRule (depth,
							state,
							v.getRule(),
							t, outputName,
							wildcard, fileName, false, false);
						if (forgedJob == null)
						{
							throw new BuildException ("Job not created for " + outputName);
						}
					}

					newInputs.add (file);
				}
			}
			catch (BuildRuleException e2)
			{
				throw new BuildRuleException (e2, name);
			}
		}
	}

  /**
   * Fills the list from the element's "rule" children. It skips other children and any rule whose
   * target-types child lists a type the context's target types do not contain; a null element adds
   * nothing.
   */
  public void construct (DocumentParser state, Object configuration, XmlElement element)
    throws LocatedException
  {
		BuildContext context = (BuildContext) configuration;

		// Construct from supplied element
    if (element != null)
    {
	    Collection<XmlElement> elements = element.getChildren ();
	    for (Iterator i = elements.iterator(); i.hasNext();)
	    {
	      XmlElement e = (XmlElement) i.next();

				if (!e.getName().equals ("rule")) continue;
				TargetTypes ruleTargetTypes =
					TargetTypes.parseTargetTypes (e.getChildText ("target-types", ""));
				if (!context.getTargetTypes().containsAll (ruleTargetTypes)) continue;
	      Step step = (Step) state.createElement (Step.class, this, e);
	      add (step);
	    }
    }
  }
}
