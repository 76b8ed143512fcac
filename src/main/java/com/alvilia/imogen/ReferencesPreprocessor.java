/*
 * Matches a job input against one glob or regex pattern and, on a match, runs a list of transforms
 * on that input's references. All transforms write into the dependency set supplied by
 * PreprocessorTool. construct compiles the pattern once and builds the transforms from <transform>
 * children.
 */
package com.alvilia.imogen;

import com.alvilia.util.BuildFileSet;
import com.alvilia.imogen.builder.job2.Job;
import com.alvilia.imogen.error.LocatedException;
import com.alvilia.imogen.error.XmlElement;
import com.alvilia.imogen.xml.DocumentParser;
import com.alvilia.imogen.error.BuildRuleException;
import com.alvilia.imogen.utils.glob.GlobPattern;

import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReferencesPreprocessor implements Constructible
{
    private List transforms;
    private boolean verbose;

    private Pattern pattern;
    /**
     * Created once in construct and reset for each input instead of being recreated.
     */
    private Matcher matcher;

    public final void preprocessReferences(Set outputs, DocumentParser processor,
            Job task, ConfigEntry input, Logger2 logger)
            throws LocatedException, BuildRuleException
    {
        matcher.reset(input.getHelp());

        // matches() requires the whole text from getHelp to fit the pattern, not just a part of
        // it.
        if(matcher.matches())
        {
            if(logger != null)
                logger.print("Preprocessing references of " + input);

            Target target = (Target) task.getTarget();
            for(Preprocessor transform : (List<Preprocessor>)transforms)
            {
                // References are resolved again for each transform, so each transform gets a fresh
                // BuildFileSet.
                BuildFileSet removed =
                        input.getSetting().resolveReferences(target);
                transform.preprocess(
                        outputs, processor, task, input.getSetting(), removed);
            }
        }
        else if(verbose)
        {
            Logger2.getInstance().logRules("Not preprocessing references of " + input);
        }
    }

    public void construct(DocumentParser processor, Object owner, XmlElement e)
            throws LocatedException
    {
        // The owner must be a PreprocessorTool whose verbose flag is already set.
        PreprocessorTool preprocessor = (PreprocessorTool) owner;

        this.verbose = preprocessor.verbose;

        String pattern = processor.evaluate(e.getRequiredAttribute("pattern"));
        // Without regex="true", the pattern is compiled as a glob.
        boolean regex = e.getBooleanAttribute("regex", false);

        this.pattern = GlobPattern.compile(pattern, regex);
        matcher = this.pattern.matcher("");

        this.transforms = processor.createElements(Preprocessor.class, this,
            e.getChildrenNamed("transform"));
    }
}
