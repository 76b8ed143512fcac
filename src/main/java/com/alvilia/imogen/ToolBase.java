/*
 * Holds the target types that a tool or similar entry applies to, read from element attributes
 * during construction. Applicability means a context's target types contain all of this entry's
 * types. When several entries apply, the one with the higher hit count is kept. The static filter
 * prunes a list in place, removing entries that cannot apply to a target.
 */
package com.alvilia.imogen;

import com.alvilia.imogen.builder.BuildManager;
import com.alvilia.imogen.xml.DocumentParser;
import com.alvilia.imogen.error.LocatedException;
import com.alvilia.imogen.error.XmlElement;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class ToolBase extends SourceLocated {
	TargetTypes targetTypes;
	
	/* (non-Javadoc)
	 * @see com.alvilia.imogen.SourceLocated#construct(com.alvilia.imogen.xml.DocumentParser, com.alvilia.imogen.error.XmlElement)
	 */
	protected void construct(DocumentParser parser, XmlElement element) throws LocatedException {
		super.construct(parser, element);
		
		// Until construct runs, targetTypes is null, so the applicability and browse methods
		// depend on it having been called first.
		targetTypes = TargetTypes.fromAttributes(parser, element);
	}
	
	/* (non-Javadoc)
	 * @see com.alvilia.imogen.Browsable#browse(com.alvilia.imogen.builder.BuildManager, java.util.Collection)
	 */
	public void browse(BuildManager manager, Collection targets) {
		targets.add("Target Types: " + targetTypes);
	}
	
    public boolean isApplicable(BuildContext context) {
        return isApplicable(context.getTargetTypes());
    }

    public boolean isApplicable(TargetTypes c) {
        return c.containsAll(targetTypes);
    }

    public boolean isBestApplicable(BuildContext context, ToolBase candidate) {
        return isBestApplicable(context.getTargetTypes(), candidate);
    }

    public boolean isBestApplicable(TargetTypes c, ToolBase candidate) {
        // Something already matches our needs?
        if (candidate != null && candidate.targetTypes.getHitCount() >= targetTypes.getHitCount()) {
            return false;
        }

        return isApplicable(c);
    }

    static void filter(List tools, Target ctx) {
        // Install tools suitable for this context, discarding ones that will never be suitable.
        for (Iterator i = tools.iterator(); i.hasNext();) {
            ToolBase tool = (ToolBase) i.next();

            // Removal goes through the iterator, so the list must support removal whenever some
            // tool does not apply.
            if (!tool.isApplicable(ctx)) {
                // Remove the tool if its requirements cannot be matched within this context. 
                i.remove();
            }
        }
    }

	public TargetTypes getTargetTypes() {
		return targetTypes;
	}
}
