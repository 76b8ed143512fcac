/*
 * Scans a linker command line for the input files it names and returns the paths that exist or are
 * produced by a job. getDependencies clears the shared lists and seeds the search path with the
 * command's directory. It then sorts each argument by prefix table: library-path options extend
 * the search list, simple and hybrid options name files directly, -l names become lib<name>.a, and
 * bare names with a linkable extension are looked up along the search path. findFile appends each
 * hit to resources. The method is synchronized because both lists are instance state.
 */
package com.alvilia.imogen.scanners;

import com.alvilia.imogen.BuildFile;
import com.alvilia.imogen.Workspace;
import com.alvilia.util.FileUtil;
import com.alvilia.util.XmlLineList;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Extract dependencies from linker command lines
 */
public class LinkerScanner extends ArgumentsScanner implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Both lists are reused by every call, and the list that is returned is this field itself, so
	 * its contents are replaced by the next call.
	 */
	List searchDirectories = new ArrayList();
	List resources = new ArrayList();

	static final String pathPrefixes[] =
	{
		"-L",				// GNU Linker
		"--library-path=",	// GNU Linker
		"/LIBPATH:",		// MS Linker
	};

	static final String searchPrefixes[]
	= new String[]
	  {
	  };

	static final String simplePrefixes[] =
	{
		"@",						// GNU Linker
		"--justsymbols=",			// GNU Linker
		"--version-script=",		// GNU Linker
	};

	/**
	 * "--retain-symbols-file=" must stay ahead of "--retain-symbols-file"; otherwise the shorter
	 * prefix would match first and leave "=file" as the name.
	 */
	static final String hybridPrefixes[] =
	{
		"-R",					// GNU Linker (optionId + file | optionId + ' ' + file)
		"-T",					// GNU Linker (optionId + file | optionID + section + ' ' + address | optionId + ' ' + file)
		"--retain-symbols-file=",// GNU Linker (optionId + file)
		"--retain-symbols-file",// GNU Linker (optionId + ' ' + file)
	};

	/**
	 * Compared against FileUtil.extension of a bare argument; a bare argument whose extension is
	 * not in this set is ignored.
	 */
	static final Set linkables;
	static {
		linkables = new HashSet();
		linkables.add("a");
		linkables.add("lib");
		linkables.add("ilb");
		linkables.add("o");
		linkables.add("obj");
		linkables.add("elf");
		linkables.add("exe");
	}

	LinkerScanner() {
	}

	@Override
	public synchronized List getDependencies(Workspace ws, String dirPath, String fileName, String params) {
		resources.clear();
		searchDirectories.clear();
		// dirPath is joined directly to relative names, and search directories are built as
		// dirPath+path+"/", so dirPath must end with a separator.
		searchDirectories.add(dirPath);	// search current directory too
		XmlLineList args = XmlLineList.parseArgs(params);
		for (int index = 0; index < args.size(); index++) {
			String arg = args.get(index);
			if (arg.length() > 0) {
				int iop;
				for (iop = 0; iop < pathPrefixes.length; iop++) {
					if (arg.startsWith(pathPrefixes[iop])) {
						String path = arg.substring(pathPrefixes[iop].length());
						path = trim(path);
						// Absolute paths, and paths outside the workspace, are consumed without
						// being recorded.
						if (FileUtil.isRelative(path)) {
							if (Workspace.isInsideWorkspace(dirPath + path)) {
								searchDirectories.add(dirPath + path + "/");
							}
						}
						// Setting arg to null marks the argument as handled, so the later prefix
						// tables skip it.
						arg = null;
						break;			// library path argument handled
					}
				}
				if (arg != null) {
					for (iop = 0; iop < simplePrefixes.length; iop++) {
						if (arg.startsWith(simplePrefixes[iop])) {
							String file = arg.substring(simplePrefixes[iop].length());
							file = trim(file);
							// A lone "@", for example, has no file name and aborts the whole scan
							// with a RuntimeException.
							if (file.length() == 0) {
								throw new RuntimeException("Error parsing arguments, " + arg + " needs a filename");
							}
							if (FileUtil.isRelative(file)) {
								if(Workspace.isInsideWorkspace(dirPath + file)) {
									findFile(ws, dirPath + file);
								}
							}
							arg = null;
							break;
						}
					}
					if (arg != null) {
						for (iop = 0; iop < hybridPrefixes.length; iop++) {
							if (arg.startsWith(hybridPrefixes[iop])) {
								String file = arg.substring(hybridPrefixes[iop].length());
								file = trim(file);
								// The file may come in the next argument: "-T script.ld" consumes
								// two entries, and index then points at script.ld.
								if (file.length() == 0) {
									index++;
									if (index == args.size()) {
										throw new RuntimeException("Error parsing arguments, -T needs a filename");
									}
									file = args.get(index);
								}

								// "-Ttext 0x1000" leaves "text" after the prefix, so the next
								// argument is an address; it is skipped and not looked up.
								if (file.equals("text") || file.equals("bss") || file.equals("data")) {
									index++;
									if (index == args.size()) {
										throw new RuntimeException("Error parsing arguments, -T<section> needs an address");
									}
									args.get(index);	// section address, not a file
								} else {
									if (FileUtil.isRelative(file)) {
										if (Workspace.isInsideWorkspace(dirPath + file)) {
											findFile(ws, dirPath + file);
										}
									}
								}

								arg = null;
								break;
							}
						}

						if (arg != null) {
							for (iop = 0; iop < searchPrefixes.length; iop++) {
								Iterator isd = searchDirectories.iterator();
								while (isd.hasNext()) {
									String sd = (String)isd.next();
									if (findFile(ws, sd + arg)) {
										arg = null;
										break;
									}
								}
								if (arg == null) {
									break;
								}
							}

							if (arg != null) {
								// -lfoo is tried only as libfoo.a, in search-list order. When it
								// is found, continue moves to the next argument; otherwise it
								// falls through to the check below, which ignores it because it
								// starts with '-'.
								if (arg.startsWith("-l")) {
									String file = "lib" + trim(arg.substring(2)) + ".a";
									Iterator isd = searchDirectories.iterator();
									while (isd.hasNext()) {
										String sd = (String)isd.next();
										if (findFile(ws, sd + file)) {
											file = null;
											break;
										}
									}
									if (file == null) {
										continue;
									}
								}

								// Other switches starting with '-' or '/' are ignored, and
								// everything else is treated as a file name.
								if (arg.charAt(0) != '-'							// filename argument?
								&& arg.charAt(0) != '/')
								{
									String file = trim(arg);
									// The first directory that holds the file wins. With -Llib,
									// main.o is tried as dirPath+main.o and then as
									// dirPath+lib/main.o.
									if (linkables.contains(FileUtil.extension(file))) {
										Iterator isd = searchDirectories.iterator();
										while (isd.hasNext()) {
											String sd = (String)isd.next();
											if (findFile(ws, sd + file)) {
												break;
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return(resources);
	}

	/**
	 * Accepts a known workspace resource that exists or has a job. For an unknown resource it
	 * checks the file system under the workspace root and accepts only regular files.
	 */
	private boolean findFile(Workspace ws, String filename) {
		BuildFile r = ws.getResource(filename);
		if (r != null) {
			if (r.getJob() != null || r.exists()) {
				resources.add(filename);
				return(true);
			}
		} else {
			File f
			= new File(ws.getDirPath() + File.separator + filename);
			if (f.exists() && !f.isDirectory()) {
				resources.add(filename);
				return(true);
			}
		}
		return(false);
	}

	/**
	 * Removes one pair of enclosing double quotes, so "a b.o" in quotes becomes a b.o; shorter
	 * strings and unbalanced quotes come back unchanged.
	 */
	private String trim(String str) {
		if (str.length() < 2) {
			return(str);
		}
		if (str.charAt(0) == '\"' && str.charAt(str.length() - 1) == '\"') {
			return(str.substring(1, str.length() - 1));
		} else {
			return(str);
		}
	}
}
