/*
 * A directory node that also keeps a list of child resources. reset resets every subdirectory
 * first, then this node, then invalidates each child resource.
 */
package com.alvilia.imogen;

import com.alvilia.imogen.builder.BuildSession;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

final public class CompositeNode extends DirectoryNode
{
    List children = new ArrayList();

    CompositeNode()
    {}

    public CompositeNode(String name, DirectoryNode parent)
    {
        super(name, parent);
    }

    @Override
    public final void browse(BuildSession session, Collection b)
    {
        // Adds nothing beyond what DirectoryNode shows; the children are not listed.
        super.browse(session, b);
    }

    public final void addChild(Resource child)
    {
        children.add(child);
    }

    @Override
    public final void reset()
    {
        // subdirs may be null, so it is checked before the subdirectories are reset.
        if(subdirs != null)
            for(DirectoryNode m : (Iterable<DirectoryNode>)subdirs)
                m.reset();

        super.reset();

        for(Resource r : (List<Resource>)children)
            r.invalidate();
    }
}
