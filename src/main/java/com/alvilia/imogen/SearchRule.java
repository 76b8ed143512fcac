package com.alvilia.imogen;

import com.alvilia.imogen.xml.DocumentParser;
import com.alvilia.imogen.error.LocatedException;
import com.alvilia.imogen.error.XmlElement;
import com.alvilia.imogen.builder.BuildManager;
import com.alvilia.util.BuildFileSet;
import com.alvilia.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A rule which finds files within directories and builds using those files.
 * 
 * The <search> element gives the folder to search and takes the attributes
 * recurse, verbose and setdir; <pattern> gives the file pattern. The nested
 * <target> or <job> elements are copied for each match, with ? replaced by
 * the matched part of the file name.
 * 
 */
public class SearchRule implements Constructible, Browsable {

	private Project root;
	private XmlElement searchRule;
	/**
	 * True when the pattern contains '/', so each file name is matched with its folder path in
	 * front.
	 */
	private boolean pathSeparated;
	private List results;

	private boolean verbose;
	private boolean setDir;
	private boolean recurse;

	private String pattern;
	private String prefix;
	private String suffix;
	/**
	 * A name must be longer than this, so ? always matches at least one character.
	 */
	private int affixLength;

	/**
	 * Builds in a particular folder.
	 * 
	 */
	private void search(final Workspace workspace, final TargetGroup group, final String folder,
			final DocumentParser handler) throws LocatedException
	{
		if (verbose) {
			System.out.println("Searching $" + group.path() + " for " + pattern);
		}

		Project working = null;

		String relResourcePath;
		final BuildFileSet files = group.listFiles(workspace);
		for (Iterator i = files.iterator(); i.hasNext();) {
			relResourcePath = (String) i.next();
			// A folder of "." adds nothing, and a leading "./" is dropped, so folder "./src" and
			// file "a.c" give "src/a.c".
			if (pathSeparated && !folder.equals(".")) {
				if (folder.startsWith("./")) {
					relResourcePath = folder.substring(2) + "/" + relResourcePath;
				}
				else {
					relResourcePath = folder + "/" + relResourcePath;
				}
			}

			// Matching ignores case. With prefix "img_" and suffix ".png", "IMG_cat.PNG" passes,
			// and "img_.png" (8 characters, equal to affixLength) is rejected.
			if (relResourcePath.length() <= affixLength
					|| !relResourcePath.substring(0, prefix.length()).equalsIgnoreCase(prefix)
					|| !relResourcePath.substring(relResourcePath.length() - suffix.length())
							.equalsIgnoreCase(suffix))
			{
				continue;
			}

			// Do this lazily, so as to avoid copying the root profile, unless
			// we
			// need to
			if (working == null) {
				// With setdir, the base path becomes the group path minus its first character, and
				// matches are parsed in a new Project for the folder. Otherwise they go
				// straight into root.
				if (setDir) {
					handler.setBasePath(group.path().substring(1));
					working = new Project(workspace, root, folder);
				}
				else {
					working = root;
				}
			}

			String wildcard = relResourcePath.substring(prefix.length(), relResourcePath.length()
					- suffix.length());
			// When neither setdir nor a path in the pattern supplies the folder, it is put before
			// the wildcard, so folder "src" and match "cat" give "src/cat".
			if (!setDir && !pathSeparated) {
				wildcard = (folder.length() == 0 ? "" : folder + "/") + wildcard;
			}

			if (verbose) {
				System.out.println("-> Found " + relResourcePath);
			}

			final XmlElement pseudoElement = handler.copyElement(searchRule);
			pseudoElement.replaceAll("?", wildcard);
			results.addAll(working.parseElements(handler, pseudoElement.getChildren()));
		}

		// Without setdir, working is root itself, so its written files are already there.
		if (setDir && working != null) {
			root.getGeneratedFiles().addAll(working.getGeneratedFiles());
		}

		// Subfolders are searched depth-first, after the folder's own files.
		if (recurse) {

			String newFolder;
			for (final Iterator i = group.listSubdirs(workspace).iterator(); i.hasNext();) {
				final FolderNode child = (FolderNode) i.next();
				newFolder = folder + '/' + child.getName();
				search(workspace, (TargetGroup) child, newFolder, handler);
			}
		}
	}

	public void browse(final BuildManager manager, final Collection browser) {
		browser.add("Pattern: " + pattern);
		browser.add("Set dir:" + setDir);
		browser.add("Recurse: " + recurse);
		browser.add("Verbose: " + verbose);
		browser.add(searchRule);
	}

	public final Collection getResults() {
		return results;
	}

	/**
	 * data must be the Project being built. The parser's base path is put back at the end
	 * because setdir can change it during the search.
	 */
	public void construct(final DocumentParser dp, final Object data, final XmlElement element)
			throws LocatedException
	{
		root = (Project) data;

		final XmlElement searchElement = element.getRequiredChild("search");
		String searchPath = searchElement.getText();
		searchPath = dp.resolveValue(null, searchPath);
		// Empty search text means the configuration's own directory.
		if (searchPath.length() == 0) {
			searchPath = ".";
		}

		recurse = searchElement.getBooleanAttribute("recurse", false);
		// verbose falls back from <search> to the rule element, then to the logger default.
		verbose = searchElement.getBooleanAttribute("verbose", element.getBooleanAttribute("verbose",
				Logger2.getInstance().isVerboseRules()));
		setDir = searchElement.getBooleanAttribute("setdir", false);
		pattern = element.getChildText("pattern", null);

		if (pattern == null) {
			pattern = element.getChildText("in", null);
		}

		if (pattern == null) {
			throw new LocatedException("Missing <pattern> specifier", element);
		}

		pattern = dp.resolveValue(null, pattern);

		searchRule = dp.createElement("searchrule", element.getLine(), element.getNamespace());
		searchRule.addChildren(element.getChildrenNamed("target"));
		searchRule.addChildren(element.getChildrenNamed("job"));
		// Older form. A single target is built from type, test, settings, source and includes,
		// with the required <out> as its file.
		if (!searchRule.hasChildren()) {
			dp.warnDeprecated(element, "searchrule should have a <target> or <job>");

			final XmlElement targetElement = dp.createElement("target", element.getLine(), element
					.getNamespace());
			targetElement.setAttribute("type", element.getChildText("type", ""));
			targetElement.setAttribute("test", element.getChildText("test", ""));
			targetElement.addChild(element.findChild("settings", (XmlElement) null));
			targetElement.addChild(element.findChild("source", (XmlElement) null));
			targetElement.addChild(element.findChild("includes", (XmlElement) null));

			final XmlElement outElement = element.getRequiredChild("out");

			final XmlElement fileElement = dp.createElement("file", outElement.getLine(), element
					.getNamespace());
			fileElement.setText(outElement.getText());

			targetElement.addChild(fileElement);
			searchRule.addChild(targetElement);
		}

		// Search pattern
		final int ques = pattern.indexOf('?');
		// The pattern is split at the first ?. "img_?.png" gives prefix "img_" and suffix ".png".
		// Without ?, the whole pattern is the prefix and the suffix is empty.
		if (ques != -1) {
			prefix = pattern.substring(0, ques);
			suffix = pattern.substring(ques + 1);
		}
		else {
			prefix = pattern;
			suffix = "";
		}

		affixLength = prefix.length() + suffix.length();
		pathSeparated = prefix.contains("/") || suffix.contains("/");

		final Workspace workspace = dp.getProject();

		final String oldBase = dp.getBasePath();
		final String relPath = FileUtil.normalize(root.getDirectory() + searchPath);
		final File fileToBuild = new File(workspace.getDirPath(), relPath);
		final TargetGroup folder = workspace.getFolder(relPath);
		// Make sure the folder exists
		if (fileToBuild.exists() && fileToBuild.isDirectory()) {
			results = new ArrayList();
			search(workspace, folder, searchPath, dp);
		}
		else {
			// An immutable empty list, so getResults gives nothing to add to when the folder is
			// missing.
			results = Collections.emptyList();
			Logger2.getInstance().warn(
					"The search rule path " + searchPath + " does not exist relative to '"
							+ root.getDirectory() + "'");
		}

		dp.setBasePath(oldBase);
	}

}
