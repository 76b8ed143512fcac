/*
 * Maps an intermediate file to a preprocessed file by pattern. construct reads the in glob or
 * regex, the out template, their relativities and the dependency and optional flags. preprocess
 * matches the intermediate's relative path, builds the output name from the captured groups,
 * registers it in the workspace, makes sure it has a job, and records it either as a dependency or
 * as a preprocess job of the target. When the path does not match it only logs and returns false.
 */
package com.alvilia.imogen;

import com.alvilia.imogen.builder.job2.Job;
import com.alvilia.imogen.error.BuildRuleException;
import com.alvilia.imogen.error.TargetMissingException;
import com.alvilia.imogen.utils.text.GlobCompiler;
import com.alvilia.imogen.xml.DocumentParser;
import com.alvilia.imogen.error.LocatedException;
import com.alvilia.imogen.error.XmlElement;
import com.alvilia.util.FileUtil;

import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PreprocessRule implements Constructible
{
    private Pattern pattern;
    private String outputTemplate;

    private Relativity inRelative;
    private Relativity outRelative;

    private String description;

    private boolean regex;
    private boolean optional;
    private boolean dependency;

    public final boolean preprocess(Set dependencies, DocumentParser parser, Job job, BuildFile inputFile, BuildFile intermediate, Logger2 log) throws LocatedException, BuildRuleException
    {
        // Created on an empty string and reset once the path to test is known.
        Matcher matcher = pattern.matcher("");

        try
        {
            Target target = (Target) job.getTarget();

            String filename;
            // Source-relative rules match against the path from the input file's base name, others
            // against the path from the parser's base path.
            if (inRelative == Relativity.Source)
            {
                filename = FileUtil.relativePath(intermediate.getFullPath(), inputFile.getBaseName());
            }
            else
            {
                filename = FileUtil.relativePath(intermediate.getFullPath(), parser.getBasePath());
            }

            matcher.reset(filename);

            // transform file, adding dependency to it
            if (matcher.matches())
            {
                String template = outputTemplate;

                // resolve the template
                if (regex)
                {
                    // Groups are replaced from the highest down so "$12" is substituted before
                    // "$1" could rewrite its first two characters.
                    for (int i = matcher.groupCount(); i > 0; i--)
                    {
                        template = template.replace("$" + i, matcher.group(i));
                    }
                }
                else
                {
                    // Glob mode puts group 1 in place of every "?"; matcher.group(1) throws if the
                    // compiled glob has no group.
                    template = template.replace("?", matcher.group(1));
                }

                if (log != null) log.log("Preprocessing " + intermediate + " -> " + template);

                // A source-relative output is appended to the input file's directory and then
                // expressed relative to the target's working directory.
                if (outRelative == Relativity.Source)
                {
                    template = FileUtil.relativePath(FileUtil.directoryWithSlash(inputFile.getFullPath()) + template, target.getWorkingDir());
                }

                // set the expansion
                BuildFile preprocessed = target.getWorkspace().addResourceAt(target, template);

                // A job is created only when the file has none yet. The optional flag is passed to
                // makeJob, and a null job means the target is missing.
                if (preprocessed.getJob() == null)
                {
                    Job instantiated = target.getJobBuilderOf().makeJob(parser, target, template, false, optional);

                    if (instantiated == null)
                    {
                        throw new TargetMissingException(preprocessed);
                    }
                }

                // dependency defaults to true, so outputs normally go into the caller's set rather
                // than onto the target.
                if (dependency)
                {
                    dependencies.add(preprocessed);
                }
                else
                {
                    target.addPreprocess(preprocessed.getJob());
                }

                return true;
            }
            else
            {
                if (log != null) log.log("Not Preprocessing " + filename + " (doesn't match " + description + ")");
                return false;
            }
        }
        catch (BuildRuleException exception)
        {
            // Keeps only the message, extended with this rule's description.
            throw new BuildRuleException(exception.getMessage() + "\n... whilst preprocessing " + description);
        }
    }

    /**
     * Target-relative paths that are not regexes go through resolveFile; regex or source-relative
     * specs are only value-resolved, leaving them as patterns or relative text. The out template
     * is always passed regex false.
     */
    private static String resolvePath(DocumentParser parser, XmlElement element, String attribute, Relativity relative, boolean regex) throws LocatedException
    {
        String pathSpec = element.getRequiredAttribute(attribute);

        if ((relative == Relativity.Target) && !regex)
        {
            return parser.resolveFile(pathSpec);
        }
        else
        {
            return parser.resolveValue(null, pathSpec);
        }
    }

    private static String describeRelative(Relativity relativity)
    {
        if (relativity == Relativity.Source)
        {
            return "(source relative)";
        }
        else
        {
            return "(target relative)";
        }
    }

    /**
     * The in spec is resolved before the pattern is compiled; description is kept for log lines
     * and error messages.
     */
    public void construct(DocumentParser parser, Object arg, XmlElement element) throws LocatedException
    {
        dependency = element.getBooleanAttribute("dependency", true);
        regex = element.getBooleanAttribute("regex", false);
        optional = element.getBooleanAttribute("optional", false);
        inRelative = Relativity.parseRelativity(element.getAttribute("in-relative", "target"));
        outRelative = Relativity.parseRelativity(element.getAttribute("out-relative", "target"));

        String inSpec = resolvePath(parser, element, "in", inRelative, regex);

        pattern = GlobCompiler.compileGlob(inSpec, regex);
        outputTemplate = resolvePath(parser, element, "out", outRelative, false);

        description = inSpec + " " + describeRelative(inRelative) + " -> " + outputTemplate + " " + describeRelative(outRelative);
    }
}
