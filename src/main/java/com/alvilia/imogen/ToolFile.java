package com.alvilia.imogen;

import com.alvilia.util.BuildFileSet;
import com.alvilia.util.FileUtil;
import com.alvilia.util.XmlLineList;
import com.alvilia.imogen.exec.Environment;
import com.alvilia.imogen.error.BuildRuleException;
import com.alvilia.imogen.error.BuildException;
import com.alvilia.imogen.error.TargetMissingException;
import com.alvilia.imogen.utils.Crc64;
import com.alvilia.imogen.utils.StringMap;
import com.alvilia.imogen.xml.DocumentParser;
import com.alvilia.imogen.error.LocatedException;
import com.alvilia.imogen.error.XmlElement;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Represents either a <requires/> or an <emits/> directive from a tool. 
 */
public final class ToolFile implements Constructible, Serializable, Comparable {	
	/** The file, directory, glob pattern or recursive directory */
	private String file;
	
	/** The name of a variable in which to store a list of the files found */
	private String name;
	
	/** Marks the file as intermediate */
	private boolean intermediate;

	/**
	 * If false (the default) a missing file aborts the build; if true then it continues
	 * without the file.
	 */
	private boolean optional;

	/** If specified the file above is a glob expression or recursive *expression */
	private String directory;
	
	/**
	 * If true the directory is searched recursively; only valid if directory is specified
	 */
	private boolean recurse; 
	
	/**
	 * If true, the files matching the expression passed are logged to the console
	 */
	private boolean verbose;
	
	public ToolFile() {
	}
	
	public ToolFile(String filename, String name, boolean intermediate, boolean optional, 
			String dir, boolean isRecursive, boolean verbose) {
		// Backslashes are turned into forward slashes. The same path written with either separator
		// then gives the same file text, which compareTo and checksum use.
		file = filename.replace('\\', '/');
		this.name = name;
		this.intermediate = intermediate;
		this.optional = optional;
		this.directory = dir;
		this.recurse = isRecursive;
		this.verbose = verbose;
	}
	
	/**
	 * Instantiate the tool-file by resolving variables from a project tool
	 * 
	 * @param parser
	 * @param toolFile
	 * @throws LocatedException 
	 */
	public ToolFile(DocumentParser parser, ToolFile toolFile) throws LocatedException {
		// Only file and directory are resolved against the parser's "job" scope. The name and
		// flags are copied unchanged.
		this.file = parser.resolveValue("job", toolFile.file);
		this.name = toolFile.name;
		this.intermediate = toolFile.intermediate;
		this.optional = toolFile.optional;
		this.directory = toolFile.directory == null ? null : parser.resolveValue("job", toolFile.directory);
		this.recurse = toolFile.recurse;
		this.verbose = toolFile.verbose;
	}
	
	/**
	 * Instantiate a tool-file that was previously serialized to a StringMap
	 * 
	 * @param sm
	 */
	private ToolFile(StringMap sm) {
		this.file = (String) sm.get("file");
		this.name = (String) sm.get("name");
		// Each flag is true only for the exact text "true" that serialize writes. Any other text
		// reads as false.
		this.intermediate = ((String) sm.get("intermediate")).equals("true");
		this.optional = ((String) sm.get("optional")).equals("true");
		this.directory = (String) sm.get("directory");
		this.recurse = ((String) sm.get("recurse")).equals("true");
		this.verbose = ((String) sm.get("verbose")).equals("true");
	}
	
	/**
	 * Serialize the tool files
	 * 
	 * @param files A collection of tool files
	 * @return A string representing the tool files
	 */
	public static String serialize(Collection files) {
        // Layout: "num" holds the count, and each entry is a nested map under "toolfile.0",
        // "toolfile.1", and so on. Two files give num=2 plus keys toolfile.0 and toolfile.1. parse
        // reads the keys back by counting from 0.
        StringMap sm = new StringMap();
        sm.putInt("num", files.size());
        int i = 0;
        
        for (Iterator f = files.iterator(); f.hasNext();) {
            ToolFile file = (ToolFile) f.next();
            // Post-increment, so the first key is "toolfile.0", matching the loop in parse.
            String key = "toolfile." + i++;
            
            StringMap value = new StringMap();
            value.put("file", file.file);
            value.put("name", file.name);
            value.put("intermediate", file.intermediate ? "true" : "false");
            value.put("optional", file.optional ? "true" : "false");
            value.put("directory", file.directory);
            value.put("recurse", file.recurse ? "true" : "false");
            value.put("verbose", file.verbose ? "true" : "false");
            sm.put(key, value.serialize('|'));
        }
        
        return sm.serialize('|');
    }
	
	/**
	 * Parse a list of tool files requested from a job
	 * 
	 * @param details
	 * @return the list of tool files requested by the job
	 */
    public static List parse(String details) {
        // Null or empty text returns the shared immutable empty list, so callers must not add to
        // the result.
        if (details == null || details.length() == 0) {
            return Collections.EMPTY_LIST;
        }
        
        // Extract the list of files in this job
        StringMap sm = StringMap.deserialize(details);
        // A missing "num" reads as 0 and gives an empty list.
        int num = sm.getInt("num", 0);
        List files = new ArrayList(num);
        
        for (int i = 0; i < num; i++) {
            String key = "toolfile." + i;
            StringMap value = StringMap.deserialize((String) sm.get(key));
            files.add(new ToolFile(value));
        }
        
        return files;
    }
    
	/**
	 * Find the list of key input files specified by the toolFiles list. The
	 * supplied build context is required in order to resolve variables within
	 * the tool file names.
	 * 
	 * @param parser The project's document parser
	 * @param context The context being built (either a target or a project)
	 * @param toolFiles The list of <requires> directives for a tool
	 * @return A set of BuildFiles unified to the supplied context
	 */
	public static Set findRequiredFiles(DocumentParser parser, BuildContext context, List toolFiles, Object tool)
			throws LocatedException, BuildRuleException {
		// A set, so a file named by several directives is returned once.
		Set resolved = new HashSet();
		Workspace workspace = parser.getProject();
		// Only a Target has a job builder. For any other context, missing files are not checked
		// and are always kept.
		Target ctx = context instanceof Target ? (Target) context : null;
		
		try {
			for (Iterator i = toolFiles.iterator(); i.hasNext();) {
				ToolFile requiredFile = (ToolFile) i.next();
				
				if (requiredFile.directory == null) {
					// Single file or glob list
					String source = Environment.expand(parser.resolveValue(null, requiredFile.file));
					
					for (Iterator j = XmlLineList.parseArgs(source).iterator(); j.hasNext();) {
						String filename = XmlLineList.unquote((String) j.next());
						
						if (FileUtil.isRelative(filename)) {
							// Make a relative filename relative to the project base path
							filename = FileUtil.normalize(parser.getBasePath() + filename);
							filename = FileUtil.relativePath(filename, parser.getBasePath());
						}
						
						BuildFile buildFile = workspace.addResourceAt(context, filename);
						
						// Find out if there is a known target that we're dependent on
						if (buildFile.getJob() == null && ctx != null) {
							RuleList forced = ctx.getJobBuilderOf();
							
							// A file counts as missing only if it has no job, the target's job
							// builder makes none, and it does not exist. When the target has no
							// job builder, the file is kept unchecked.
							if (forced != null && forced.makeJob(parser, ctx, filename, false, true) == null && !buildFile.exists()) {
								if (!requiredFile.optional) {
									throw new TargetMissingException(buildFile);
								}
		
								// If requirement is optional and there is nothing to implement it, it is silently ignored
								buildFile = null;
							}
						}
						
						if (buildFile != null) {
							resolved.add(buildFile);
						}
					}
				} else {
					// Recursive list
					String dir = parser.resolveValue(null, requiredFile.directory);
					String directory;
					
					if (FileUtil.isRelative(dir)) {
						// A relative directory is joined to the base path with "/".
						directory = FileUtil.normalize(parser.getBasePath() + "/" + dir);
					} else {
						directory = FileUtil.normalize(dir);
					}

					String name = parser.resolveValue(null, requiredFile.file);
					RecursivePath glob = new RecursivePath(directory, name, requiredFile.recurse);
					// Matches from a directory search are added without the job-builder check, and
					// finding no match is not an error.
					Set files = new TreeSet();
					workspace.search(glob, files, true, requiredFile.verbose);
							
					for (Iterator j = files.iterator(); j.hasNext();) {
						String key = (String) j.next();
						BuildFile file = workspace.addResource("", key);
						resolved.add(file);
					}
				}
			}
			
			return resolved;
		} catch (BuildRuleException bre) {
			// The message is extended with the tool or target. LocatedException passes through
			// unchanged.
			throw new BuildRuleException(bre.getMessage() + "\n... whilst finding files required by tool or target '" + tool + "'");
		}
	}	
	
	/**
	 * Read a tool file
	 * 
	 * @param elements A list of tool files to be read
	 * @param defaultName The default name to store any files found
	 * @return The list of files read
	 * @throws LocatedException If at least one of the supplied elements is invalid
	 */
    public static List readFiles(List elements, String defaultName) throws LocatedException {
        // An empty input returns the shared immutable empty list, so callers must not add to the
        // result.
        if (elements.isEmpty()) {
            return Collections.EMPTY_LIST;
        }
        
        ArrayList files = new ArrayList();
        
        for (Iterator i = elements.iterator(); i.hasNext();) {
        	XmlElement element = (XmlElement) i.next();
            String name = element.getAttribute("name", defaultName);
            boolean intermediate = element.getBooleanAttribute("intermediate", false);
            boolean optional = element.getBooleanAttribute("optional", false);
            String dir = element.getAttribute("directory", (String) null);
            boolean recurse = element.getBooleanAttribute("recurse", false);
            boolean verbose = element.getBooleanAttribute("verbose", false);
            
            // Rejected before any line is read, so no partial list is built for an invalid
            // element.
            if (recurse && dir == null) {
                throw new LocatedException("Attribute 'recurse' only valid if 'directory' specified", element);
            }
            
            // Each non-blank line of the element's text becomes its own entry, sharing the
            // element's attributes.
            String[] carr = element.getText().split("\n");
            
            for (int j = 0; j < carr.length; j++) {
                carr[j] = carr[j].trim();
                
                if (carr[j].length() > 0) {
                	
                	// Wildcard patterns without a directory are matched in the current directory
                	if (carr[j].contains("*") && dir == null) {
						// dir stays "." for the remaining lines of this element, so plain names
						// after a wildcard line are also treated as directory patterns.
						dir = ".";
                	}
                    
                	files.add(new ToolFile(carr[j], name, intermediate, optional, dir, recurse, verbose));
                }
            }
        }
        
        return files;
    }

    /**
     * Collect all the files contained within the supplied tool files
     * 
     * @param ws The workspace
     * @param dirPath The project base directory
     * @param requires The tool file list
     * @return The files contained within the tool file list
     */
	public static BuildFileSet collectFiles(Workspace ws, String dirPath, List requires) {
		// The outer catch hands every Throwable to callers even though none is declared. Callers
		// must therefore catch Exception to see the IOExceptions raised below.
		try {
			Set toolFiles = new HashSet();
			
			try {
				for (Iterator i = requires.iterator(); i.hasNext();) {
		    		ToolFile toolFile = (ToolFile) i.next();
		
		    		if (toolFile.directory == null) {
		    			// Only environment expansion is applied here. Parser variables are not
		    			// resolved, unlike in findRequiredFiles.
		    			for (Iterator j = XmlLineList.parseArgs(Environment.expand(toolFile.file)).iterator(); j.hasNext();) {
		    				String resourceName = XmlLineList.unquote((String) j.next());
		    				
		    				if (FileUtil.isRelative(resourceName)) {
		    					resourceName = dirPath + "/" + resourceName;
		    				}
		
		    				BuildFile buildFile = ws.findResource(resourceName);
		    				
		    				if (toolFile.verbose) {
		    					Logger2.getInstance().log((buildFile != null ? "Found" : "Didn't find") + " '" + resourceName + "'");
		    				}
		    				
		    				if (buildFile != null) {
		    					toolFiles.add(buildFile.getFullPath());
		    				
		    				} else if (!toolFile.optional) {
		    					throw new IOException("Expected to find '" + toolFile.file + "', but it does not exist");
		    				}
		    			}
		    			
		    		} else {
		    			String workingDir;
						if (FileUtil.isRelative(toolFile.directory)) {
		    				workingDir = FileUtil.normalize(dirPath + "/" + toolFile.directory);
		    			} else {
		    				workingDir = FileUtil.normalize(toolFile.directory);
		    			}
						// Existence is checked under the workspace directory, while the search
						// itself is given workingDir.
						File file = new File(ws.getDirPath() + "/" + workingDir);
						
						if (file.exists() && file.isDirectory()) {
							RecursivePath glob = new RecursivePath(workingDir, Environment.expand(toolFile.file), toolFile.recurse);				
							ws.search(glob, toolFiles, false, toolFile.verbose);
						} else if (!toolFile.optional) {
							throw new IOException("Directory " + file + " not found");
						}
		    		}
		    	}
			} catch (BuildException bre) {
				throw new IOException(bre.getMessage());
			} catch (LocatedException e) {
				throw new IOException(e.getMessage());
			}
			
			return new BuildFileSet(String.class, toolFiles);
		} catch (Throwable t) {
			// Rethrown unchanged, as the signature declares no checked exceptions
			throw sneakyThrow(t);
		}
	}
	
	public final String toString() {
		if (directory == null) {
			return file;
		}
		
		return directory + "/" + file + (recurse ? " (recursive)" : "");
	}
	
	public final long checksum() {
		// Covers file, name, the directory when set, and three flags. verbose is not included, so
		// changing it alone leaves the checksum unchanged.
		long r = 2748;
		
		r = Crc64.updateCrc(r, file);
		r = Crc64.updateCrc(r, name);
		
		if (directory != null) {
			r = Crc64.updateCrc(r, directory);
		}
		
		r = Crc64.updateCrc(r, intermediate);
		r = Crc64.updateCrc(r, recurse);
		r = Crc64.updateCrc(r, optional);
		
		return r;
	}

	public final void markOptional(boolean b) {
		optional = b;
	}

	/* (non-Javadoc)
	 * @see com.alvilia.imogen.Constructible#construct(com.alvilia.imogen.xml.DocumentParser, java.lang.Object, com.alvilia.imogen.error.XmlElement)
	 */
	public final void construct(DocumentParser parser, Object context, XmlElement element) throws LocatedException {
		// Unlike readFiles, the whole text becomes one entry, without trimming or separator
		// replacement, and the default name is "".
		file = element.getText();
		name = element.getAttribute("name", "");
		intermediate = element.getBooleanAttribute("intermediate", false);
		optional = element.getBooleanAttribute("optional", false);
		directory = element.getAttribute("directory", (String) null);
		recurse = element.getBooleanAttribute("recurse", false);
		verbose = element.getBooleanAttribute("verbose", false);
	}

	/* (non-Javadoc)
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	public final int compareTo(Object o) {
		ToolFile f = (ToolFile) o;
		// Orders by file text only. Two entries with the same file but different directories
		// compare equal, and a sorted set keeps only one of them.
		return file.compareTo(f.file);
	}

	/**
	 * T is inferred as an unchecked type at the call site, so the compiler asks for no
	 * declaration. The method never returns, and its return type only lets callers write "throw".
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
