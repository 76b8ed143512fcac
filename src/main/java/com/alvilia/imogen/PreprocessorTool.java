/*
 * Generates a job's dependencies by running reference preprocessors. For every input of the job,
 * each configured ReferencesPreprocessor gets the chance to add entries to one shared output set,
 * which is returned. construct builds those preprocessors from <references-of> children and sets
 * the verbose flag they copy.
 */
package com.alvilia.imogen;

import com.alvilia.imogen.builder.BuildManager;
import com.alvilia.imogen.builder.job2.Job;
import com.alvilia.imogen.error.LocatedException;
import com.alvilia.imogen.error.XmlElement;
import com.alvilia.imogen.xml.DocumentParser;
import com.alvilia.imogen.scanners.IDependencyGenerator;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class PreprocessorTool
        implements Constructible, IDependencyGenerator, Browsable
{
    private List inputs;
    boolean verbose;

    public Set getDependencies(DocumentParser processor, Job task)
            throws LocatedException
    {
        try
        {
            // Without verbose, the logger stays null and the preprocessors do no match logging.
            Logger2 logger = null;
            if(verbose)
                logger = Logger2.getInstance();

            HashSet outputs = new HashSet();

            // Inputs form the outer loop, so all preprocessors see one input before the next input
            // is taken.
            for(ConfigEntry input : (List<ConfigEntry>)task.getInputList())
            {
                Iterator it = inputs.iterator();
                while(it.hasNext())
                {
                    ReferencesPreprocessor preprocessor =
                            (ReferencesPreprocessor)it.next();
                    preprocessor.preprocessReferences(outputs, processor, task,
                            input, logger);
                }
            }

            return outputs;
        }
        catch(Throwable e)
        {
            // Any Throwable, including runtime errors, becomes a LocatedException naming the task,
            // with location 0.
            throw new LocatedException(e, task.toString(), 0);
        }
    }

    public void construct(DocumentParser processor, BuildTool owner, XmlElement e)
            throws LocatedException
    {
        // verbose must be set before the children are created, because
        // ReferencesPreprocessor.construct copies it from this owner.
        this.verbose = e.getBooleanAttribute("verbose", false);

        inputs = processor.createElements(ReferencesPreprocessor.class, this,
            e.getChildrenNamed("references-of"));
    }

    @Override
    public String toString()
    {
        return "Tool Preprocessor";
    }

    public void browse(BuildManager session, Collection b)
    {
        b.add(new NamedCollection("Inputs", inputs));
    }

    public void construct(DocumentParser processor, Object owner, XmlElement e)
            throws LocatedException
    {
        // The generic overload requires the owner to be a BuildTool.
        construct(processor, (BuildTool)owner, e);
    }
}
