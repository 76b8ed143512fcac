/*
 * Gathers tool definitions from the environments under an XML element and turns them into Tool
 * objects on demand. construct stores the build context first, since each Environment reads its
 * target types while filtering tools, then appends every environment's kept definitions and
 * remembers scanner elements. findTool looks up a name and target types in a sorted cache and, on
 * a miss, picks the best applicable definition with that name and instantiates it.
 */
package com.alvilia.imogen;

import com.alvilia.imogen.builder.BuildManager;
import com.alvilia.imogen.xml.DocumentParser;
import com.alvilia.imogen.error.LocatedException;
import com.alvilia.imogen.error.XmlElement;
import com.alvilia.util.SortedArrayMap;

import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class ToolSet implements Constructible, Browsable, Serializable
{
    private List definitions;
    private BuildContext context;
    private SortedArrayMap instantiated;

    private List scanners;

    public ToolSet()
    {
        definitions = new ArrayList();

        instantiated = new SortedArrayMap();
    }

    public final Tool findTool(TargetTypes ts, String name, DocumentParser parser) throws LocatedException
    {
        CacheKey key = new CacheKey(name, ts);
        NamedTarget best = null;
        Tool res;

        if (instantiated.hasKey(key))
        {
            res = (Tool)instantiated.lookup(key);
        }
        else
        {
            for (Iterator i = definitions.iterator(); i.hasNext();)
            {
                NamedTarget target = (NamedTarget)i.next();
                String candidate = target.name;

                // Names match ignoring case; isBestApplicable decides, given the current best,
                // whether this candidate replaces it, so a later definition can win over an
                // earlier one.
                if (candidate.equalsIgnoreCase(key.name))
                {
                    if (target.isBestApplicable(key.targetTypes, best)) best = target;
                }
            }

            if (best != null)
            {
                res = (Tool)parser.createElement(Tool.class, best.owner, best.attributes);
            }
            else
            {
                res = null;
            }

            // Misses are cached as null too, so an unknown tool is not searched for again.
            instantiated.insertEntry(key, res);
        }

        return res;
    }

    public final void dump(PrintStream ps)
    {
        for (Iterator i = definitions.iterator(); i.hasNext();)
        {
            NamedTarget definition = (NamedTarget)i.next();
            ps.println(definition.toString());
        }
    }

    public final int definitionCount()
    {
        return definitions.size();
    }

    /**
     * Scanners are added to the count only when construct saw an element.
     */
    public String toString()
    {
        if (scanners == null)
        {
            return definitions.size() + " tools";
        }
        else
        {
            return (definitions.size() + scanners.size()) + " tools & scanners";
        }
    }

    public void browse(BuildManager job, Collection out)
    {
        out.add(new NodeCollection("Definitions", definitions));
        out.add(new NodeCollection("Instantiated", instantiated));

        if (scanners != null)
        {
            out.add(new NodeCollection("Scanners", scanners));
        }
    }

    public void construct(DocumentParser parser, Object arg, XmlElement element) throws LocatedException
    {
        // Must be set before the environments are created, because Environment.construct calls
        // getContext on this set.
        context = (BuildContext)arg;

        // With a null element the set stays empty and scanners stays null.
        if (element != null)
        {
            // environments
            for (Iterator i = parser.createElements(Environment.class, this, element.getChildrenNamed("tool-set")).iterator(); i.hasNext();)
            {
                Environment env = (Environment)i.next();
                definitions.addAll(env.getToolDefinitions());
            }
            scanners = element.getChildrenNamed("scanner");
        }
    }
	public final BuildContext getContext() {
		return context;
	}
}
