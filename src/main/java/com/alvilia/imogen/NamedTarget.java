/*
 * Builds a named target from an XML element: construct lets the base class read the element first,
 * then keeps the element, the required name resolved through parser variables, and the parent as
 * owner, which browse and toString later report.
 */
package com.alvilia.imogen;

import com.alvilia.imogen.builder.BuildManager;
import com.alvilia.imogen.xml.DocumentParser;
import com.alvilia.imogen.error.LocatedException;
import com.alvilia.imogen.error.XmlElement;

import java.util.Collection;

public class NamedTarget
    extends ToolBase implements Constructible
{
    String name;
    Environment owner;
    XmlElement attributes;
    
    public NamedTarget()
    {
    }
    
    @Override
    public String toString()
    {
        // targetTypes comes from ToolBase.
        return name + " " + targetTypes;
    }
    
    @Override
    public void browse(BuildManager manager, Collection out)
    {
        // Entries are appended in this order: the name line, the base class's entries, then the
        // element itself and the owner.
        out.add("Name: " + name);
        super.browse(manager, out);
        out.add(attributes);
        out.add(owner);
    }
    
    /**
     * @inheritDoc
     */
    public void construct(DocumentParser parser, Object parent, XmlElement node)
        throws LocatedException
    {
        // A parent that is not an Environment throws ClassCastException here, before any field is
        // set.
        Environment owner = (Environment)parent;
        // The base class is constructed first. The name must be present and is resolved through
        // parser variables.
        super.construct(parser, node);
        
        this.attributes = node;
        this.name = parser.resolveValue(null, 
                node.getRequiredAttribute("name"));
        this.owner = owner;
    }
}
