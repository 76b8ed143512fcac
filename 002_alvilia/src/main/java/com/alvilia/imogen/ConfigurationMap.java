/*
 * Collects the named configurations found in XML into a map. For each <configuration> child it
 * builds a Configuration through the processor and stores it under that configuration's name.
 */
package com.alvilia.imogen;

import com.alvilia.imogen.error.LocatedException;
import com.alvilia.imogen.error.XmlElement;
import com.alvilia.imogen.error.XmlProcessor;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

public class ConfigurationMap extends HashMap
        implements Constructible, Serializable
{
    public void construct(XmlProcessor processor, Object owner, XmlElement e)
            throws LocatedException
    {
        if(e == null)
            return;

        Iterator it = e.getChildrenNamed("configuration").iterator();
        while(it.hasNext())
        {
            XmlElement element = (XmlElement)it.next();
            Configuration w = (Configuration)processor.createElement(
                    Configuration.class, this, element);
            // A later configuration with the same name replaces the earlier one.
            put(w.getName(), w);
        }
    }
}
