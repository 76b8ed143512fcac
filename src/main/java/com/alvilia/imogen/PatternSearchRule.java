/*
 * Expands one rule template into targets for every file that matches a pattern with a single '?'
 * wildcard. construct reads the search directory, pattern and flags from XML and wraps old-style
 * content in a target element. It then walks the directory tree through searchDirectory, where
 * each match gets a copy of the template with "?" replaced by the matched text. That copy is
 * parsed into a Project and added to results. The processor's base path is restored after the
 * walk, since setdir changes it per directory.
 */
package com.alvilia.imogen;

import com.alvilia.imogen.builder.BuildSession;
import com.alvilia.imogen.error.LocatedException;
import com.alvilia.imogen.error.XmlElement;
import com.alvilia.imogen.error.XmlProcessor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class PatternSearchRule implements Constructible, Browsable {

	private Project owner;

	private String pattern;

	private boolean setDir;

	private boolean recurse;

	private boolean verbose;

	private String prefix;

	private String suffix;

	private int minLength;

	private XmlElement searchRule;

	/**
	 * True when the prefix or suffix contains '/'; names are then matched as paths relative to the
	 * start directory, not as bare file names.
	 */
	private boolean crossesDirectories;

	private List results;

	private void searchDirectory(final Workspace workspace, final DirectoryNode node, final String dir, final XmlProcessor xml) throws LocatedException {
		if (verbose) {
			System.out.println(new StringBuilder().insert(0, "Searching $").append(node.getPath()).append(" for ").append(pattern).toString());
		}
		
		{
			Project targetProject = null;
			for (final String name : node.listFiles2(workspace)) {
				// Uses the bare name, or with crossesDirectories dir/name with any leading "./"
				// dropped and dir omitted when it is "."; dir "./src" and name "A.java" give
				// "src/A.java".
				final String file = (!crossesDirectories || dir.equals(".")) ? name : (dir.startsWith("./") ? new StringBuilder().insert(0, dir.substring(2)).append("/").append(name).toString() : new StringBuilder().insert(0, dir).append("/").append(name).toString());
				// Strictly greater, so '?' must match at least one character; "Test?.java" skips
				// "Test.java".
				if (file.length() > minLength) {
					if (file.substring(0, prefix.length()).equalsIgnoreCase(prefix)) {
						if (file.substring(file.length() - suffix.length()).equalsIgnoreCase(suffix)) {
							// One target project per directory, created on the first match. It is
							// the owner, or with setdir a new Project for dir with the base path
							// moved there, using the node path minus its first character.
							if (targetProject == null) {
								if (!setDir) {
									targetProject = owner;
								}
								else {
									xml.setBasePath(node.getPath().substring(1));
									targetProject = new Project(workspace, owner, dir);
								}
							}
							
							{
								// The text between prefix and suffix, so "TestFoo.java" with
								// prefix "Test" and suffix ".java" gives "Foo". Without setdir or
								// path matching, dir is prepended, giving "./sub/Foo" in "./sub".
								String patternValue = file.substring(prefix.length(), file.length() - suffix.length());
								if (!setDir && !crossesDirectories) {
									final StringBuilder append = new StringBuilder().insert(0, (dir.length() == 0) ? "" : new StringBuilder().insert(0, dir).append("/").toString()).append(patternValue);
									patternValue = append.toString();
								}
								if (verbose) {
									System.out.println(new StringBuilder().insert(0, "-> Found ").append(file).toString());
								}
								
								{
									// Each match gets its own copy of the rule with '?' replaced by the matched text
									final XmlElement expandedTree = xml.copyElement(searchRule);
									expandedTree.replaceAll("?", patternValue);
									results.addAll(targetProject.parseElements(xml, expandedTree.getChildren()));
								}
							}
						}
					}
				}
			}
		}
		// Children get dir + "/" + name, so paths grow as "./a/b", and the same match rules apply
		// at each level.
		if (recurse) {
			for (final DirectoryNode child : (Iterable<DirectoryNode>)node.listSubdirs(workspace)) {
				this.searchDirectory(workspace, child, new StringBuilder().insert(0, dir).append('/').append(child.getName2()).toString(), xml);
			}
		}
	}

	public void browse(final BuildSession session, final Collection add) {
		add.add(new StringBuilder().insert(0, "Pattern: ").append(pattern).toString());
		add.add(new StringBuilder().insert(0, "Set dir:").append(setDir).toString());
		add.add(new StringBuilder().insert(0, "Recurse: ").append(recurse).toString());
		add.add(new StringBuilder().insert(0, "Verbose: ").append(verbose).toString());
		add.add(searchRule);
	}

	public final Collection getResults() {
		return results;
	}

	public void construct(final XmlProcessor xml, final Object any, final XmlElement tree) throws LocatedException {
		
		final Project targetProject = (Project)any;
		owner = targetProject;
		final XmlElement searchTree = tree.getChild("search");
		String directory = xml.evaluate(searchTree.getText());
		if (directory.length() == 0) {
			directory = ".";
		}
		recurse = searchTree.getBooleanAttribute("recurse", false);
		// The search element's attribute wins, then the rule's, then the logger's default.
		verbose = searchTree.getBooleanAttribute("verbose", tree.getBooleanAttribute("verbose", Logger2.getInstance().isVerboseRules()));
		setDir = searchTree.getBooleanAttribute("setdir", false);
		// Text of <pattern>, falling back to <in>; one of them is required.
		pattern = tree.getChildText("pattern", null);
		if (pattern == null) {
			pattern = tree.getChildText("in", null);
		}
		if (pattern == null) {
			throw new LocatedException("Missing <pattern> specifier", tree);
		}
		pattern = xml.evaluate(pattern);
		// The template holds the rule's <target> and <job> children, located at the rule's file
		// and line.
		searchRule = xml.newElement("searchrule", tree.getFile(), tree.getLine(), tree.getNamespace());
		searchRule.addChildren(tree.getChildrenNamed("target"));
		searchRule.addChildren(tree.getChildrenNamed("job"));
		if (!searchRule.hasChildren()) {
			// Older form: target contents placed directly in the search rule
			xml.warnDeprecated(tree, "searchrule should have a <target> containing <source>, <settings> etc.");
			final XmlElement wrapTree = xml.newElement("target", tree.getFile(), tree.getLine(), tree.getNamespace());
			wrapTree.setAttribute("type", tree.getAttribute("type", ""));
			wrapTree.setAttribute("test", tree.getAttribute("test", ""));
			wrapTree.addChild(tree.findChild("settings", (XmlElement)null));
			wrapTree.addChild(tree.findChild("source", (XmlElement)null));
			wrapTree.addChild(tree.findChild("includes", (XmlElement)null));
			
			{
				final XmlElement outElement = tree.getChild("out");
				final XmlElement fileElem = xml.newElement("file", outElement.getFile(), outElement.getLine(), tree.getNamespace());
				fileElem.appendText(outElement.getText());
				wrapTree.addChild(fileElem);
			}
			searchRule.addChild(wrapTree);
		}
		// '?' in the pattern separates the prefix from the suffix
		final int pos = pattern.indexOf(63);
		if (pos != -1) {
			prefix = pattern.substring(0, pos);
			suffix = pattern.substring(pos + 1);
		}
		else {
			// Without '?' the whole pattern is the prefix. With "Test?.java", the prefix is
			// "Test", the suffix ".java" and minLength 9.
			prefix = pattern;
			suffix = "";
		}
		minLength = prefix.length() + suffix.length();
		crossesDirectories = (prefix.contains("/") || suffix.contains("/"));
		final Workspace workspace = xml.getProject();
		final String oldPath = xml.getBasePath();
		
		{
			// The project directory and search directory are joined without a separator.
			final DirectoryNode startNode = workspace.getDirectory(new StringBuilder().insert(0, targetProject.getDirectory()).append(directory).toString());
			
			{
				if (startNode != null) {
					results = new ArrayList();
					this.searchDirectory(workspace, startNode, directory, xml);
				}
				else {
					// A missing directory gives an immutable empty result list and a warning, not
					// an error.
					results = Collections.EMPTY_LIST;
					Logger2.getInstance().emitWarning(new StringBuilder().insert(0, "The search rule path ").append(directory).append(" does not exist relative to '").append(targetProject.getDirectory()).append("'").toString());
				}
			}
			
			xml.setBasePath(oldPath);
		}
	}
}
