package com.alvilia.imogen.scanners;

import com.alvilia.imogen.BuildContext;
import com.alvilia.imogen.BuildFile;
import com.alvilia.imogen.NodeCollection;
import com.alvilia.imogen.JobReferenceSet;
import com.alvilia.imogen.Logger2;
import com.alvilia.imogen.Workspace;
import com.alvilia.imogen.builder.BuildError;
import com.alvilia.imogen.builder.BuildManager;
import com.alvilia.imogen.builder.command.LineWriter;
import com.alvilia.imogen.error.BuildRuleException;
import com.alvilia.imogen.io.IoUtils;
import com.alvilia.imogen.utils.Crc64;
import com.alvilia.imogen.xml.DocumentParser;
import com.alvilia.imogen.error.LocatedException;
import com.alvilia.imogen.error.XmlElement;
import com.alvilia.util.BuildFileSet;
import com.alvilia.util.FileUtil;
import com.alvilia.util.XmlLineList;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.nio.file.Files;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Represents the definition of a node that scans C or C++ source code
 *  files to automatically determine dependencies based on the #include preprocessor
 *  directive.
 *  
 *  arguments:
 *      list of compiler style arguments, more information below.
 *      -D<define>[=value] - values for the specified define.
 *      -I<path>           - include path.  Relative paths will be prepended by the
 *         working directory, unless they begin with '$/' or '$\', in which case 
 *         they will be relative to the root.  Absolute paths are ignored.
 *      /I<path>           - same as -I equivalent
 *      /FI<file>          - same as -include equivalent
 *      -include <file>    - includes a header before processing any other files.
 *      -FI <file>         - same as -include equivalent
 *      
 *  workingDir: 
 *      working directory, which will be prepended to the input file to provide a
 *      full path.  Include paths starting with '$/' or '$\' are NOT prepended.
 *  */
public class CppScanner extends ReferenceScanner
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Include directories in argument order, each normalized, ending in '/', with duplicates
	 * removed.
	 */
	String[] includePaths;
	/**
	 * Stays empty until init() runs, so browse and resolution see no forced includes before then.
	 */
	String[] forcedIncludes = NO_FORCED_INCLUDES;
	XmlLineList defines;
	static final String[] NO_FORCED_INCLUDES = new String[] { };
	/**
	 * Name from a bare '#define X name.h' line. It prefixes the next accepted reference as
	 * "name.h|ref" and is then cleared. Being a field, a pending name can carry over into a later
	 * call.
	 */
	private String programmaticReference;
	private long version;
	
	/**
	 * Checked in order on each line; the first match whose capture passes possiblyFilename is the
	 * line's only reference. Patterns 0-1 catch quoted or angled paths in #define, 4-5 the
	 * assembler directives, and 6 '#include MACRO(dir/name)', capturing only the directory, e.g.
	 * "sys/" from FOO(sys/a.h).
	 */
	final static Pattern[] patterns = new Pattern[7];
	final static Pattern[] programmatic;
	static
	{
		String pathSpec = "\\s*(.+?)\\s*";
		patterns[0] = Pattern.compile("^\\s*#\\s*define\\s+\\S+\\s+\"" + pathSpec + "\"");
		patterns[1] = Pattern.compile("^\\s*#\\s*define\\s+\\S+\\s+\\<" + pathSpec + "\\>");
		patterns[2] = Pattern.compile("^\\s*#\\s*include\\s*\"" + pathSpec + "\"");
		patterns[3] = Pattern.compile("^\\s*#\\s*include\\s*\\<" + pathSpec + ">");
		patterns[4] = Pattern.compile("^\\s*\\.incbin\\s*\"" + pathSpec + "\"");
		patterns[5] = Pattern.compile("^\\s*\\.include\\s*\"" + pathSpec + "\"");
		patterns[6] = Pattern.compile("^\\s*#\\s*include\\s*\\w+\\((.+[\\\\/]).+?\\)");
		
		// The .hpp pattern comes first because the .h pattern alone would capture "foo.h" from
		// "foo.hpp".
		programmatic = new Pattern[2];
		programmatic[0] = Pattern.compile("^\\s*#\\s*define\\s+\\S+\\s+(\\S+\\.hpp)");
		programmatic[1] = Pattern.compile("^\\s*#\\s*define\\s+\\S+\\s+(\\S+\\.h)");
	}
	
	public CppScanner()
	{
		super();
	}

	/**
	 * init() parses the arguments at once, so the fields must be assigned before it runs.
	 */
	public CppScanner(String arguments, String[] extensions, String workingDir)
	{
		this();
		this.arguments = arguments;
		this.extensions = extensions;
		this.workingDir = workingDir;
		init();
	}

	/** Provides the list of file names referenced from this fileName
	 * @return the raw references, or null if the file cannot be opened
	 */
	@Override
	public XmlLineList readReferences(Workspace ioContext, BuildFile cppOrAssemblyFile, LineWriter msgWriter)	throws IOException
	{
	    try
		{
			if (msgWriter != null)
			{
				msgWriter.writeLine("Reading " + cppOrAssemblyFile.getFullPath());
				msgWriter.writeLine("-------------------------------");
			}
			
			XmlLineList files = new XmlLineList();
			Map<Integer,String> fixedLines = new HashMap<Integer,String>();
			LineNumberReader lnr = null;
			
			try
			{
				lnr = new LineNumberReader(new FileReader(cppOrAssemblyFile.getFile()));
				String line = null;
				while ((line = lnr.readLine()) != null)
				{
					boolean matched = false;
					for (int i=0; i<patterns.length; i++)
					{
						Matcher m = patterns[i].matcher(line);
						if (m.find())
						{
							String filename = m.group(1);
							if (possiblyFilename(filename))
							{
								matched = true;
								// --detectCase/--fixCase: an #include whose file has another case on disk is
								// reported, and with fixUpCase its line is rewritten with the real name.
								String realName = (detectCase || fixUpCase) && (i == 2 || i == 3) ? realCase(ioContext, cppOrAssemblyFile, filename) : null;
								if (realName != null && !realName.equals(filename))
								{
									Logger2.getInstance().logBuildError(new BuildError("Warning: #include '" + filename + "' differs in case from the file '" + realName + "'", cppOrAssemblyFile.getCanonicalPath(), lnr.getLineNumber()));
									if (fixUpCase)
									{
										fixedLines.put(lnr.getLineNumber(), line.substring(0, m.start(1)) + realName + line.substring(m.end(1)));
										filename = realName;
									}
								}
								// Builds the combined form, e.g. "cfg.hpp|platform.h", which
								// resolveReferences splits at '|'.
								if (programmaticReference != null)
								{
									filename = programmaticReference + "|" + filename;
									if (msgWriter != null)
										msgWriter.writeLine("Using programmetic reference '" + programmaticReference + "'");
									programmaticReference = null;
								}
								if (msgWriter != null)
									msgWriter.writeLine("Found raw reference '" + filename + "' at line " + lnr.getLineNumber());
								files.add(filename);
								break;
							}
							else
							{
								if (msgWriter != null)
									msgWriter.writeLine("Ignoring '" + filename + "' at line " + lnr.getLineNumber() + ", not a valid filename");
							}
						}
					}
					// Only a line with no accepted reference can set a programmatic name. A later
					// one overwrites an earlier unused one.
					if (!matched)
					{
						for (int i=0; i<programmatic.length; i++)
						{
							Matcher m = programmatic[i].matcher(line);
							if (m.find())
							{
								String filename = m.group(1);
								programmaticReference = filename;
								if (msgWriter != null)
									msgWriter.writeLine("Found programmetic include '" + filename + "'");
								break;
							}
						}
					}
				}
			}
			finally
			{
				IoUtils.closeQuietly(lnr);
			}
			if (!fixedLines.isEmpty())
				rewriteLines(cppOrAssemblyFile.getFile(), fixedLines);
			
			//force an extra reference for boost's forward iteration header
			if (cppOrAssemblyFile.getFullPath().endsWith("boost/preprocessor/iteration/detail/iter/forward1.hpp"))
			{
				if (msgWriter != null)
					msgWriter.writeLine("Forcing bodge for boost: 'boost/function/detail/function_iterate.hpp'");
				files.add("boost/function/detail/function_iterate.hpp");
			}
			
			return files;
		}
		catch (FileNotFoundException ex)
		{
			return null;
		}
	}
	
	
	/**
	 * Rejects any control character and needs at least one letter, digit or underscore. For
	 * example, "..." and "" are rejected while "a.h" is accepted.
	 */
	private boolean possiblyFilename(String s)
	{
		boolean asciiChar = false;
		boolean alphanumeric = false;
		char c;
		
		for (int i=0; i<s.length(); i++)
		{
			c = s.charAt(i);
			if (Character.isISOControl(c))
				return false;
			else
			{
				alphanumeric |= Character.isLetterOrDigit(c);
				asciiChar |= c == '_';
			}
		}
		return  alphanumeric || asciiChar;
	}
	
	
	@Override
	public void construct(DocumentParser parser, Object context, XmlElement el) throws LocatedException
	{
		super.construct(parser, context, el);
		init();
	}
	
	/** Computes a version number for the scanner based upon the arguments
	 *  it was constructed with, and parses the arguments into defines, include
	 *  paths and forced includes. */
	
	private void init()
	{
		// A fixed seed followed by a CRC over the argument string gives identical arguments
		// identical versions. Different arguments normally give a different version.
		version = 0xACEF02L;
		
		//compute a crc for this set of arguments to allow strict identification 
		//  of scanner/args used to build a file
		version = Crc64.updateCrc(version, arguments);
		
		//parse arguments, extracting information for symbols and include paths
		defines = new XmlLineList();
		XmlLineList forcedIncludeList = new XmlLineList();
		String[] args = XmlLineList.parseArgs(arguments).toArray();
		boolean forceInclude;
		int numIncludePaths = 0;
		// Every consumed argument is set to null, so afterwards the non-null entries are exactly
		// the kept include paths. The compaction loop below relies on this.
		for (int i=0; i<args.length; i++)
		{
			//record defines
			if (args[i].startsWith("-D"))
			{
				defines.add(args[i]);
				args[i] = null; //remove it from the args
				continue;
			}
			
			//strip include path and forced include prefixes
			forceInclude = false;
			if (args[i].startsWith("-I"))
				args[i] = args[i].substring("-I".length());
			else if (args[i].startsWith("/I"))
				args[i] = args[i].substring("/I".length());
			else if (args[i].startsWith("/FI"))
			{
				args[i] = args[i].substring("/FI".length());
				forceInclude = true;
			}
			else if (args[i].equals("-include") || args[i].equals("-FI"))
			{
				// -include and -FI take the next argument as the file. After i++, the code below
				// handles that argument, and a trailing flag throws.
				if (i == args.length - 1) throw new RuntimeException("Missing parameter for " + args[i] + " spec.");
				args[i] = null;
				i++;
				forceInclude = true;
			}
			
			//remove any surrounding quotes
			if (args[i].startsWith("\"") && args[i].endsWith("\""))
				args[i] = args[i].substring(1, args[i].length()-1);
			if (args[i].startsWith("'") && args[i].endsWith("'"))
				args[i] = args[i].substring(1, args[i].length()-1);
			
			//add included file paths
			if (forceInclude)
			{
				forcedIncludeList.add(args[i]);
				args[i] = null;
			}
			//add source paths
			else if (args[i].length() > 0)
			{
				char c = args[i].charAt(0);
				
				//ignore absolute paths
				if (c == '/')
				{
					args[i] = null;
					continue;
				}
				
				// '$/' and '$\' are both two characters, so one substring call strips either. For
				// example, "$/lib" becomes "lib", while "inc" becomes workingDir + "inc".
				if (args[i].startsWith("$/") || args[i].startsWith("$\\")) //workspace relative
					args[i] = args[i].substring("$/".length());
				else
					args[i] = workingDir + args[i]; //working directory relative
				
				args[i] = FileUtil.normalize(args[i]);
				// The trailing '/' lets resolveReference append file names directly. An empty path
				// gets no slash, so names are looked up as given.
				if (args[i].length() > 0)
					args[i] += "/";
				
				//ignore any duplicates
				boolean duplicate = false;
				// The only earlier non-null entries are kept include paths, so a repeat is dropped
				// and the first position is kept.
				for (int j=0; j<i; j++)
				{
					if (args[j] != null && args[i].equals(args[j]))
					{
						duplicate = true;
						break;
					}
				}
				if (duplicate)
					args[i] = null;
				else
					numIncludePaths++;
			}
			else
				args[i] = null;
		}
		
		//include paths
		includePaths = new String[numIncludePaths];
		// j skips nulled slots. Exactly numIncludePaths entries are non-null, so j never runs past
		// the end.
		for (int i=0, j=0; i<numIncludePaths; i++)
		{
			while (args[j] == null)
				j++;
			includePaths[i] = args[j++];
		}

		//forced includes
		forcedIncludes = forcedIncludeList.toArray();
	}

	/** @return Returns a description describing the scanner */
	@Override
	public String toString()
	{
		return "C/C++ Reference Scanner (CppScanner)";
	}

	@Override
	public void browse(BuildManager parent, Collection children)
	{
		super.browse(parent, children);
		
		// A node is added only when its list is non-empty.
		if (includePaths.length > 0)
			children.add(new NodeCollection("Resolved Paths: ", includePaths));
		if (forcedIncludes.length > 0)
			children.add(new NodeCollection("Forced Includes: ", forcedIncludes));
	}

	/** Provides the set of files referenced from this file */
	@Override
	public JobReferenceSet resolveReferences(BuildContext context, BuildFile cppOrAssemblyFile, XmlLineList referencedFileNames, LineWriter msgWriter) throws BuildRuleException
	{
		//report what we're about to do
		try
		{
			if (msgWriter != null)
			{
				msgWriter.writeLine("-------------------------------");
				msgWriter.writeLine("Arguments: " + arguments);
				msgWriter.writeLine("Include paths:");
				for (String incPath : includePaths)
					if (incPath != null)
						msgWriter.writeLine("  " + incPath);

				//report forced includes
				if (forcedIncludes.length > 0)
				{
					msgWriter.writeLine("Forced includes:");
					for (String inc : forcedIncludes)
						if (inc != null)
							msgWriter.writeLine("  " + inc);
				}
				
				msgWriter.writeLine("-------------------------------");
			}
		}
		catch (Exception ex)
		{
			// A logging failure does not stop resolution.
			ex.printStackTrace();
		}
		
		//resolve all references
		JobReferenceSet refs = new JobReferenceSet(context, this, referencedFileNames.size() + forcedIncludes.length);
		Workspace ioContext = context.getWorkspace();
		String filePath = FileUtil.directoryWithSlash(cppOrAssemblyFile.getFullPath());
		for (String fileName : referencedFileNames)
		{
			//use programmetic reference, if provided
			int seperator = fileName.indexOf('|');
			if (seperator == -1)
				resolveReference(refs, ioContext, filePath, fileName, msgWriter);
			else
			{
				// For "cfg.hpp|platform.h", platform.h is resolved and its own references are
				// loaded. Each directory entry such as "sys/" is then tried as "sys/cfg.hpp", then
				// "sys/plain/cfg.hpp".
				String pattern = fileName.substring(0, seperator);
				String catchAll = fileName.substring(seperator + 1);
				BuildFile catchAllFile = resolveReference(refs, ioContext, filePath, catchAll, msgWriter);
				if (catchAllFile != null)
				{
					XmlLineList catchAllRefs = catchAllFile.loadReferences(this);
					for (Iterator it = catchAllRefs.iterator(); it.hasNext(); )
					{
						String from = (String)it.next();
						// Only directory references ending in '/', as captured by the macro
						// include pattern, are tried. The first resolved attempt ends the search.
						if (from.charAt(from.length()-1) != '/')
							continue;
						String attempt = from + pattern;
						if (resolveReference(refs, ioContext, filePath, attempt, msgWriter) != null)
							break;
						if (resolveReference(refs, ioContext, filePath, from + "plain/" + pattern, msgWriter) != null)
							break;
					}
				}
			}
		}
		
		//include headers
		for (int i=0; i<forcedIncludes.length; i++)
			resolveReference(refs, ioContext, filePath, forcedIncludes[i], msgWriter);

		//return results
		return refs;
	}

	/**
	 * Searches the including file's directory, then workingDir, then includePaths in order. The
	 * first hit is added to refs and returned; an unresolved name gives null and is only logged.
	 */
	private BuildFile resolveReference(BuildFileSet refs, Workspace ioContext, String filePath, String filename, LineWriter msgWriter)
	{
		BuildFile resolved;
		//look for the file relative to the local path
		if ((resolved = ioContext.findResource(FileUtil.normalize(filePath + filename))) == null)
			//look for the file relative to the working directory
			resolved = ioContext.findResource(FileUtil.normalize(workingDir + filename));
		//and look in paths specified by caller in order supplied
		for (int i=0; resolved == null && i<includePaths.length; i++)
			if (includePaths[i] != null)
				resolved = ioContext.findResource(FileUtil.normalize(includePaths[i] + filename));

		//if file was resolved, add it to the list of references
		if (resolved != null)
			refs.add(resolved);

		//reporting
		try
		{
			if (msgWriter != null)
				if (resolved != null)
					msgWriter.writeLine("Resolved " + filename + " to " + resolved.getFullPath());
				else
					msgWriter.writeLine("Could not resolve " + filename + ", ignoring");
		}
		catch (Exception ex)
		{
		}
		
		return resolved;
	}
	
	/**
	 * Finds the file an #include names in the places resolveReference searches, in its order,
	 * matching each path component in its folder exactly or else ignoring case, as a
	 * case-insensitive file system does.
	 * @return the name as written but with the case found on disk, or null if there is no such file
	 */
	private String realCase(Workspace ioContext, BuildFile cppOrAssemblyFile, String filename)
	{
		String[] bases = new String[includePaths.length + 2];
		bases[0] = FileUtil.directoryWithSlash(cppOrAssemblyFile.getFullPath());
		bases[1] = workingDir;
		System.arraycopy(includePaths, 0, bases, 2, includePaths.length);
		for (String base : bases)
		{
			if (base == null)
				continue;
			File dir = new File(ioContext.getDirPath(), base);
			StringBuffer realName = new StringBuffer();
			Matcher m = Pattern.compile("[^/\\\\]+").matcher(filename);
			while (dir != null && m.find())
			{
				String name = m.group(), found = null;
				String[] entries = name.equals(".") || name.equals("..") ? new String[] { name } : dir.list();
				// An exact match ends the search; otherwise the last match ignoring case is kept.
				for (int i=0; entries != null && i<entries.length && !name.equals(found); i++)
					if (entries[i].equalsIgnoreCase(name))
						found = entries[i];
				m.appendReplacement(realName, Matcher.quoteReplacement(found == null ? name : found));
				dir = found == null ? null : new File(dir, found);
			}
			if (dir != null && dir.isFile())
				return m.appendTail(realName).toString();
		}
		return null;
	}

	/** Overwrites the source file with the given lines (by line number), keeping each line's end. */
	private static void rewriteLines(File file, Map<Integer,String> fixedLines) throws IOException
	{
		String[] lines = new String(Files.readAllBytes(file.toPath())).split("(?<=\\n)|(?<=\\r)(?!\\n)", -1);
		StringBuilder text = new StringBuilder();
		for (int i=0; i<lines.length; i++)
			text.append(fixedLines.containsKey(i + 1) ? lines[i].replaceFirst("^[^\\r\\n]*", Matcher.quoteReplacement(fixedLines.get(i + 1))) : lines[i]);
		Files.write(file.toPath(), text.toString().getBytes());
	}

	/** @return A string describing the syntax for assigning arguments to the filter */
	@Override
	public String getSyntax()
	{
		return "[-D<define>[=value]]+ [-I<path>]+ [/I<path>]+ [/FI< file>]+ [-include < file>]+";
	}
	
	@Override
	public long getVersion()
	{
		return version;
	}	
}
