/*
 * Runs a list of preprocessing transforms over the files an entry refers to, but only for entries
 * whose help text matches a configured pattern. construct must run first: it compiles the pattern
 * from the XML attributes, prepares the one reusable matcher and builds the transform children,
 * and preprocess relies on all three.
 */
package com.alvilia.imogen;

import com.alvilia.imogen.builder.job2.Job;
import com.alvilia.imogen.error.BuildRuleException;
import com.alvilia.imogen.xml.DocumentParser;
import com.alvilia.imogen.error.LocatedException;
import com.alvilia.imogen.error.XmlElement;
import com.alvilia.imogen.utils.text.GlobCompiler;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReferencePreprocessor implements Constructible
{
    private Pattern  pattern;
    private List     transforms;
    private Matcher  matcher;
    private boolean  firstMatchOnly;
    
    public ReferencePreprocessor()
    {
    }
    
    public final void preprocess(Set acceptableReferences,
            DocumentParser environment, Job job, ConfigEntry entry,
            Logger2 logger)
        throws LocatedException, BuildRuleException
    {
        // The matcher is shared state reset on each call, so calls on one instance must not
        // overlap; matches() needs the whole help text to fit the pattern, not just part of it.
        matcher.reset(entry.getHelp());
        
        if (!matcher.matches()) {
            if (logger != null) {
                logger.log("Not preprocessing references of " + entry);
            }
            
            return;
        }
        
        if (logger != null) {
            logger.log("Preprocessing references of " + entry);
        }
        
        // Enabled entries are rejected with a BuildRuleException after the log line, so none of
        // their files are transformed.
        if (entry.isEnabled()) {
            // This isn't allowed.
            throw new BuildRuleException("Cannot preprocess intermediate file "
                    + entry + ", see http://tracker.example/artf8103");
        }

        // Run the transforms over each file referred to by this entry.
        Target target = (Target) job.getTarget();
        Iterable<BuildFile> refs = (Iterable<BuildFile>)entry.getSetting().resolveReferences(target);
        
        // Transforms run in the order of the transform children. With first-match-only, the first
        // transform returning true ends the loop for that reference only, and the next reference
        // starts again from the first transform.
        for (BuildFile ref : refs) {
            for (Iterator pit = transforms.iterator(); pit.hasNext(); ) {
                PreprocessRule r = (PreprocessRule)pit.next();
                if (r.preprocess(acceptableReferences, environment, job, 
                        entry.getSetting(), ref, logger)) {
                    if (firstMatchOnly) {
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * @inheritDoc
     */
    public void construct(DocumentParser parser, Object parent, XmlElement node)
        throws LocatedException
    {
        ToolPreprocessor owner = (ToolPreprocessor)parent;
        node.getBooleanAttribute("verbose", owner.verbose);
        
        String pat = node.getRequiredAttribute("pattern");
        pat = parser.resolveValue(null, pat);
        // The pattern text is resolved through the parser before compiling, and is treated as a
        // glob unless the regex attribute is true.
        this.pattern = GlobCompiler.compileGlob(pat, 
            node.getBooleanAttribute("regex", false));
        this.firstMatchOnly = node.getBooleanAttribute("first-match-only", false);
        this.matcher = pattern.matcher("");
        
        this.transforms = parser.createElements(PreprocessRule.class, 
                this, node.getChildrenNamed("transform"));
    }
}
