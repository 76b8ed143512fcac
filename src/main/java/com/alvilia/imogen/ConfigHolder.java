package com.alvilia.imogen;

import com.alvilia.imogen.error.BuildRuleException;
import com.alvilia.imogen.xml.DocumentParser;
import com.alvilia.imogen.error.LocatedException;
import com.alvilia.imogen.error.XmlElement;

/**
 * Holds the project a target refers to by name.
 */
public class ConfigHolder implements Constructible
{
    private Project config;

    public final Project getConfig()
    {
        return config;
    }

    public String toString()
    {
        return config.toString();
    }

    /**
     * arg must be the parent Target. The element text is evaluated, then looked up under the
     * parser's current configuration. Rule errors are turned into LocatedException so they surface
     * as definition errors.
     */
    public void construct(DocumentParser parser, Object arg, XmlElement element) throws LocatedException
    {
        Target parent = (Target)arg;

        String name = parser.evaluate(element.getText());

        // The configuration for the parent project governs how we should lookup the child
        try
        {
            config = parser.getProject().parseProject(name, parser.getConfigName(), parent, false);
        }
        catch (BuildRuleException exception)
        {
            throw new LocatedException(exception.getMessage());
        }

        element.getAttribute("configuration", "");
    }
}
