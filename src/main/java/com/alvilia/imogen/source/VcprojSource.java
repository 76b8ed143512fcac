/*
 * Supplies the sources listed in a project XML file. Construction loads the file through the
 * parser registry, and addFiles walks its Files element, descending into Filter elements. It keeps
 * each File's RelativePath unless that File's FileConfiguration for the current configuration,
 * suffixed with |Win32, sets ExcludedFromBuild. The resulting fixed list is then filtered into the
 * caller's sources, or matched case-insensitively by findFile.
 */
package com.alvilia.imogen.source;

import com.alvilia.imogen.Workspace;
import com.alvilia.imogen.xml.DocumentParser;
import com.alvilia.imogen.error.LocatedException;
import com.alvilia.imogen.xml.ParserRegistry;
import com.alvilia.imogen.error.XmlElement;
import com.alvilia.util.FileUtil;
import com.alvilia.util.XmlLineList;

import java.io.FilenameFilter;
import java.util.HashSet;
import java.util.Iterator;

public final class VcprojSource extends Source {
	private XmlLineList files;
	private boolean exclude;

	//--------------------------------------------------------------------------------
	// Constructor

	/**
	 *  Constructor.
	 */
	public VcprojSource(final DocumentParser parser, final XmlElement element, final boolean exclude)
			throws LocatedException {
		// The element's text is evaluated to get the project file name, and the parser's
		// configuration name selects which FileConfiguration entries apply.
		this(parser.getProject(), parser.evaluate(element.getText()), parser.getConfigName(), false);
	}

	private VcprojSource(Workspace workspace, String filename, String config, boolean exclude)
			throws LocatedException {
		this.files = new XmlLineList();
		this.exclude = exclude;

		final DocumentParser parser = ParserRegistry.getInstance().load(workspace, filename, config, null, false);

		XmlElement files;

		files = parser.getRootElement().getRequiredChild("Files");

		// For example, configuration Debug matches FileConfiguration entries named Debug|Win32.
		addFiles(files, config + "|Win32");
	}

	//--------------------------------------------------------------------------------
	// Private methods

	/**
	 *  Adds the files under the given node that are not excluded from the build in the given configuration.
	 */
	private void addFiles(XmlElement node, String config) throws LocatedException {
		for (Iterator nodes = node.getChildren().iterator(); nodes.hasNext(); ) {
			XmlElement thisNode = (XmlElement)nodes.next();

			if (thisNode.getName().equals("Filter")) {
				addFiles(thisNode, config);
			}
			else if (thisNode.getName().equals("File")) {
				XmlElement thisFileConfig;
				thisFileConfig = null;

				// Only the first FileConfiguration with a matching Name is used, and a file with
				// no matching entry is kept.
				for (final Iterator i = thisNode.getChildrenNamed("FileConfiguration").iterator();
					 i.hasNext(); ) {
					final XmlElement fc = (XmlElement)i.next();
					if (fc.getAttribute("Name", "").equals(config)) {
						thisFileConfig = fc;
						break;
					}
				}

				if (thisFileConfig == null || !thisFileConfig.getBooleanAttribute("ExcludedFromBuild", false)) {
					// getRequiredAttribute makes RelativePath mandatory for every File element.
					files.add(FileUtil.normalize(thisNode.getRequiredAttribute("RelativePath")));
				}
			}
		}
	}

	//--------------------------------------------------------------------------------
	// Operations

	/**
	 *  Collects sources for this group from the list.
	 */
	@Override
	public final void collectFiles(XmlLineList sources, final Workspace workspace, final String location,
								   final String rootDir, final FilenameFilter filter, final HashSet excludedFiles) {
		// location, rootDir and excludedFiles are not consulted here; only the filter decides,
		// applied to the stored relative path.
		for (final Iterator i = files.iterator(); i.hasNext(); ) {
			final String name = (String)i.next();

			if (filter.accept(null, name)) {
				if (exclude) {
					sources.remove(name);
				}
				else {
					sources.add(name);
				}
			}
		}
	}

	/**
	 *  Gets the real path of the specified file.
	 */
	@Override
	public final String findFile(Workspace workspace, String location, String filename) {
		for (final Iterator i = files.iterator(); i.hasNext(); ) {
			final String name = (String)i.next();

			// The comparison is case-insensitive on the whole stored path, and the stored spelling
			// is what gets returned.
			if (name.equalsIgnoreCase(filename)) {
				return name;
			}
		}

		return null;
	}
}
