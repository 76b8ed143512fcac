/*
 * Copies files from a source tree to a target tree, keeping each file's path relative to the
 * source. copyFiles first gathers candidates by mode: every file, files matching the wildcard
 * patterns (mode 5), or every file except those (mode 6). It then keeps only paths that pass all
 * filter rules (modes 1 to 4) added by addFilter. copyDirectory instead walks the tree itself,
 * recreating directories and applying only the filter rules. addFilter and setMode are called
 * before copying, and the collected files and current wildcard are reused between calls.
 */
package com.alvilia.imogen.builder.command;

import com.alvilia.imogen.Logger2;
import com.alvilia.imogen.utils.WildcardFilter;
import com.alvilia.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * Used to copy files and whole directories from one location to another.
 * Filtering is supported with the use of include and exclude lists.
 */
public final class FileCopier {
	private boolean verbose;
	private int filesCopied;
	private int emptyDirsCreated;
	/**
	 * Candidate files of the current copyFiles call, cleared at its start.
	 */
	private ArrayList matchedFiles;
	/**
	 * Wildcard patterns for modes 5 and 6, replaced as a whole by each addFilter call with either
	 * mode.
	 */
	private ArrayList patterns;
	/**
	 * Pattern that collectMatchingFiles filters with; copyFiles sets it to each pattern in turn.
	 */
	private WildcardFilter wildcard;
	/**
	 * Selects how copyFiles gathers candidates: 5 and 6 use patterns, and any other value takes
	 * every file.
	 */
	private int mode;
	private boolean recursive;
	/**
	 * FilterRules for modes 1 to 4, only ever added to.
	 */
	private ArrayList filterRules;

	public FileCopier() {
		this.verbose = false;
		this.filesCopied = 0;
		this.emptyDirsCreated = 0;
		this.matchedFiles = new ArrayList();
		this.patterns = new ArrayList();
		this.wildcard = new WildcardFilter("*");
		this.filterRules = new ArrayList();
		this.recursive = true;
		this.mode = 0;
	}


	public final void setMode(int mode) {
		this.mode = mode;
	}


	public final int getMode() {
		return this.mode;
	}


	public final void setRecursive(boolean recursive) {
		this.recursive = recursive;
	}


	/**
	 * Splits on colons, tab, newline, carriage return and form feed, but not on spaces, so
	 * "*.c:*.h" gives two patterns. Modes 5 and 6 replace the wildcard list without changing the
	 * copier's own mode, and other modes append one rule. Returns 2003 when there is no token; no
	 * rule is added then, though for modes 5 and 6 the pattern list is already emptied.
	 */
	public final int addFilter(String filter, int mode, boolean sensitive) {
		StringTokenizer tokens = new StringTokenizer(filter, ":\t\n\r\f");

		if (mode == 5 || mode == 6) {
			this.patterns.clear();

			while (tokens.hasMoreTokens()) {
				WildcardFilter pattern = new WildcardFilter(tokens.nextToken());

				patterns.add(pattern);
			}

			if (patterns.size() == 0) {
				return 2003;
			}

			return 0;

		} else {
			FilterRule rule = new FilterRule(this);
			rule.caseSensitive = sensitive;
			rule.mode = mode;
			rule.patterns.clear();

			while (tokens.hasMoreTokens()) {
				rule.patterns.add(tokens.nextToken());
			}

			if (rule.patterns.size() == 0) {
				return 2003;
			}

			this.filterRules.add(rule);

			return 0;
		}
	}


	/**
	 * Every rule must accept the path. Modes 1 and 2 test the base name for equality with a
	 * pattern, and modes 3 and 4 look for a pattern as a substring of the normalized path; 2 and 4
	 * invert the result. A rule with any other mode makes the method return true at once. E.g. a
	 * mode 3 rule "src" plus a mode 2 rule "Thumbs.db" accept /p/src/a.c: the first finds "src",
	 * and the second finds no name and inverts to true.
	 */
	private boolean matchesFilters(String filename) {
		ArrayList results = new ArrayList();

		if (filterRules.size() == 0) {
			return true;
		}

		for (int i = 0; i < filterRules.size(); i++) {
			FilterRule rule = (FilterRule) filterRules.get(i);

			if (1 == rule.mode || 2 == rule.mode) {

				boolean found = false;
				String baseName = FileUtil.baseName(filename);
				Iterator iterator = rule.patterns.iterator();

				while (iterator.hasNext()) {
					String fileName = (String) iterator.next();

					// A pattern of "." is compared as the empty string.
					if (fileName.compareTo(".") == 0) {
						fileName = "";
					}

					if (rule.caseSensitive) {
						if (fileName.compareTo(baseName) == 0) {
							found = true;
							break;
						}
					} else if (fileName.compareToIgnoreCase(baseName) == 0) {
						found = true;
						break;
					}
				}

				if (2 == rule.mode) {
					found = !found;
				}

				MatchResult result = new MatchResult(this);
				result.matched = found;
				results.add(result);

			} else if (3 == rule.mode || 4 == rule.mode) {

				boolean found = false;
				filename = FileUtil.normalize(filename);
				Iterator iterator = rule.patterns.iterator();

				while (iterator.hasNext()) {
					String prefix = (String) iterator.next();

					if (rule.caseSensitive) {
						if (filename.indexOf(prefix) >= 0) {
							found = true;
							break;
						}
					} else {
						filename = filename.toLowerCase();

						if (filename.indexOf(prefix.toLowerCase()) >= 0) {
							found = true;
							break;
						}
					}
				}

				if (4 == rule.mode) {
					found = !found;
				}

				MatchResult result = new MatchResult(this);

				result.matched = found;

				results.add(result);

			} else {
				return true;
			}
		}

		boolean match = true;

		for (int i = 0; i < results.size(); i++) {
			MatchResult result = (MatchResult) results.get(i);

			match = match & result.matched;
		}

		results.clear();

		return match;
	}


	/**
	 * Adds every file below directory, descending only when recursive; an unreadable directory is
	 * logged and skipped.
	 */
	private void collectFiles(File directory) {
		File[] files = directory.listFiles();

		if (files == null) {
			Logger2.getInstance().warn("Cannot read directory " + directory.getAbsolutePath());
			return;
		}

		for (int i = 0, length = files.length; i < length; i++) {
			File file = files[i];

			if (file.isDirectory()) {
				if (recursive) {
					collectFiles(file);
				}
			} else {
				matchedFiles.add(file);
			}
		}
	}


	/**
	 * Adds files the current wildcard accepts, skipping ones already collected; when recursive, it
	 * then descends into every subdirectory regardless of the pattern.
	 */
	private void collectMatchingFiles(File directory) {
		File[] files = directory.listFiles(wildcard);

		if (files == null) {
			Logger2.getInstance().warn("Cannot read directory " + directory.getAbsolutePath());
			return;
		}

		for (int i = 0, length = files.length; i < length; i++) {
			File file = files[i];

			if (true == file.isFile() && !matchedFiles.contains(file)) {
				matchedFiles.add(file);
			}
		}

		if (recursive) {
			File[] directories = directory.listFiles();
			File childDirectory;

			for (int i = 0, length = directories.length; i < length; i++) {
				childDirectory = directories[i];

				if (childDirectory.isDirectory()) {
					collectMatchingFiles(childDirectory);
				}
			}
		}
	}


	/**
	 * Each accepted file goes to targetdir plus its path after dir's absolute path. E.g. dir /src,
	 * target /out and /src/a/b.txt give /out/a/b.txt, creating /out/a as needed. A failed copy is
	 * reported and the loop goes on, and only successes are counted. The return value is the code
	 * of the last copy attempted, or 0 if none was.
	 */
	public final int copyFiles(File dir, File targetdir, LineWriter lineWriter, boolean verbose) {
		int ret = 0;
		File file;
		int count = 0;

		matchedFiles.clear();

		if (mode == 5) {
			for (int i = 0; i < patterns.size(); i++) {
				// Each pattern walks the tree again; a file matching several patterns is listed
				// only once.
				wildcard = (WildcardFilter) patterns.get(i);
				collectMatchingFiles(dir);
			}
		} else if (mode == 6) {
			for (int i = 0; i < patterns.size(); i++) {
				wildcard = (WildcardFilter) patterns.get(i);
				collectMatchingFiles(dir);
			}

			// Mode 6 gathers the pattern matches, then lists every file and removes them, leaving
			// the complement.
			ArrayList toDelete = new ArrayList();
			toDelete.addAll(matchedFiles);
			matchedFiles.clear();

			collectFiles(dir);
			matchedFiles.removeAll(toDelete);

			toDelete.clear();
		} else {
			collectFiles(dir);
		}

		for (int i = 0; i < matchedFiles.size(); i++) {
			file = (File) matchedFiles.get(i);
			String fullPath = file.getAbsolutePath();

			if (matchesFilters(fullPath)) {
				String relativePath = fullPath.substring(dir.getAbsolutePath().length());
				relativePath = targetdir.getAbsolutePath() + relativePath;
				File currentDestinationFile = new File(relativePath);

				if (!currentDestinationFile.getParentFile().exists()) {
					currentDestinationFile.getParentFile().mkdirs();
				}

				String message = "Copying " + file.getAbsolutePath() + " to " + currentDestinationFile.getAbsolutePath();
				Logger2.getInstance().logVerbose(message);
                if (verbose) {
                    lineWriter.writeLine(message);
                }

				ret = BuiltinCommand.copyFile(file, currentDestinationFile, lineWriter);
				if (ret != 0) {
					message = "Failed copying: " + file.getAbsolutePath() + " to " + currentDestinationFile.getAbsolutePath();
					Logger2.getInstance().logVerbose(message);
					lineWriter.writeLine(message);
				} else {
					count++;
				}
			}
		}

		lineWriter.writeLine(count + " File(s) copied");

		return ret;
	}


	/**
	 * Resets the counters, creates targetdir if absent, and prints the summary only when the whole
	 * walk returned 0.
	 */
	public final int copyDirectory(File dir, File targetdir, LineWriter lineWriter, boolean verbose) {
		this.filesCopied = 0;
		this.emptyDirsCreated = 0;
		this.verbose = verbose;

		if (!targetdir.exists()) {
			targetdir.mkdirs();
		}

		int result = copyRecursive(dir, targetdir, lineWriter);

		if (result == 0) {
			lineWriter.writeLine(this.filesCopied + " File(s) copied");

			if (this.emptyDirsCreated > 0) {
				lineWriter.writeLine(this.emptyDirsCreated + " Empty directory(ies) created");
			}
		}

		return result;
	}


	/**
	 * Recreates every subdirectory and copies the files that pass the filter rules; the recursive
	 * flag and wildcard patterns play no part. The first nonzero result stops this level and is
	 * returned up through each caller, and an unlistable directory gives 2001.
	 */
	private int copyRecursive(File dir, File targetdir, LineWriter lineWriter) {
		int ret = 0;
		File[] files = dir.listFiles();

		if (files == null) {
			lineWriter.writeLine("Cannot read directory " + dir.getAbsolutePath());
			return 2001;
		}

		for (int i = 0, length = files.length; i < length; i++) {
			File file = files[i];
			File currentDestinationFile;

			currentDestinationFile = new File(targetdir, file.getName());

			if (file.isDirectory()) {
                // Check if the directory is empty
                boolean isEmpty = true;
                File[] subFiles = file.listFiles();
                for (int j = 0, length2 = subFiles == null ? 0 : subFiles.length; j < length2; j++) {
                    File subFile = subFiles[j];
                    // A directory counts as empty when it has no child that is a file or
                    // directory, including when it cannot be listed.
                    if (subFile.isFile() || subFile.isDirectory()) {
                        isEmpty = false;
                        break;
                    }
                }
                if (isEmpty) {
                    this.emptyDirsCreated++;
                }

                FileUtil.ensureDirectory(currentDestinationFile.getAbsolutePath());
				ret = copyRecursive(file, currentDestinationFile, lineWriter);
			} else if (matchesFilters(file.getAbsolutePath())) {
			    String message = "Copying " + file.getAbsolutePath() + " to " + currentDestinationFile.getAbsolutePath();
			    Logger2.getInstance().logVerbose(message);
                if (this.verbose) {
                    lineWriter.writeLine(message);
                }
				ret = BuiltinCommand.copyFile(file, currentDestinationFile, lineWriter);
				this.filesCopied++;
			} else {
			    this.emptyDirsCreated++;
			}

			if (ret != 0) {
				break;
			}
		}

		return ret;
	}
}
