package com.alvilia.imogen.source;

import com.alvilia.imogen.Workspace;
import com.alvilia.util.XmlLineList;

import java.io.FilenameFilter;
import java.util.HashSet;

/**
 * A place source files are gathered from. The shown implementations return null from findFile when
 * nothing matches.
 */
public abstract class Source {
	/**
	 *  Collects files matching the specified filter into the list of sources.
	 *
	 * @param sources
	 *    The set of sources to append found files to.
	 * @param filter A filter to select which source files are relevant.
	 */
	public abstract void collectFiles(final XmlLineList sources, final Workspace workspace, final String location,
									  final String subdir, final FilenameFilter filter, final HashSet excludedFiles);

	/**
	 *  Finds a file within this source group.
	 */
	public abstract String findFile(final Workspace workspace, final String location, final String file);
}
