/*
 * Holds the build tools read from an XML element and answers lookups for them. construct must run
 * first: it records the ProjectContext owner, turns each "tool-set" child into a ToolPackage,
 * points every tool of a package back at it through setOutput, and appends the tools to one list,
 * while the "scanner" children are kept as raw elements. findTool then picks among tools sharing a
 * name, and browse and toString report both lists.
 */
package com.alvilia.imogen;

import com.alvilia.imogen.builder.BuildSession;
import com.alvilia.imogen.error.LocatedException;
import com.alvilia.imogen.error.XmlElement;
import com.alvilia.imogen.error.XmlProcessor;

import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class ToolSet implements Constructible, Browsable, Serializable {
	private List tools;

	private List scanners;

	private ProjectContext owner;

	public ToolSet() {
		tools = new ArrayList();
	}

	/**
	 * Names compare ignoring case; among matches, each candidate decides through isBestApplicable
	 * whether it beats the current best, which is null for the first one. Returns null when no
	 * tool has the name.
	 */
	public final BuildTool findTool(TargetTypes matchTypes, String toolName) {
		BuildTool best = null;
		for (Iterator iter = tools.iterator(); iter.hasNext();) {
			BuildTool bt = (BuildTool) iter.next();
			if (bt.getName().equalsIgnoreCase(toolName)) {
				if (bt.isBestApplicable(matchTypes, best))
					best = bt;
			}
		}
		return best;
	}

	public final void printTools(PrintStream printer) {
		for (Iterator iter = tools.iterator(); iter.hasNext();) {
			BuildTool tool = (BuildTool) iter.next();
			printer.println(tool.toString());
		}
	}

	public final int getToolCount() {
		return tools.size();
	}

	public String toString() {
		// scanners stays null unless construct saw a non-null element.
		if (scanners == null)
			return tools.size() + " tools";
		else
			return (tools.size() + scanners.size()) + " tools & scanners";
	}

	public void browse(BuildSession browser, Collection output) {
		output.add(new NamedCollection("Tools", tools));
		if (scanners != null)
			output.add(new NamedCollection("Scanners", scanners));
	}

	public final ProjectContext getOwner() {
		return owner;
	}

	public void construct(XmlProcessor proc, Object arg, XmlElement element) throws LocatedException {
		owner = (ProjectContext) arg;
		XmlElement sourceElement = element;

		if (sourceElement != null) {
			List packages = proc.createElements(ToolPackage.class, this, sourceElement.getChildrenNamed("tool-set"));
			Iterator iter = packages.iterator();
			while (iter.hasNext()) {
				ToolPackage tp = (ToolPackage) iter.next();
				for (Iterator ii = tp.getTools().iterator(); ii.hasNext();) {
					BuildTool tool = (BuildTool) ii.next();
					tool.setOutput(tp);
					tools.add(tool);
				}
			}
			scanners = sourceElement.getChildrenNamed("scanner");
		}
	}
}
