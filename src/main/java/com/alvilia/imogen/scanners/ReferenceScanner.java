/*
 * Serves as the base for tools that pull references to other build files out of a source file and
 * map them to workspace files. construct reads the strict and warnings flags, the arguments text
 * and the comma-separated extension list from the rule element, and records the parser's base path
 * as the working directory; subclasses then build their own setup from arguments. A caller gets
 * raw reference strings from readReferences and passes them to resolveReferences, which looks each
 * one up in the workspace and sends any miss to referenceNotFound. In strict mode those misses
 * build up in one list that getErrors returns, and this class never resets it between calls.
 */
package com.alvilia.imogen.scanners;

import com.alvilia.imogen.Browsable;
import com.alvilia.imogen.BuildContext;
import com.alvilia.imogen.Constructible;
import com.alvilia.imogen.Logger2;
import com.alvilia.imogen.JobReferenceSet;
import com.alvilia.imogen.ToolBase;
import com.alvilia.imogen.Workspace;
import com.alvilia.imogen.BuildFile;
import com.alvilia.imogen.builder.BuildError;
import com.alvilia.imogen.builder.BuildManager;
import com.alvilia.imogen.builder.MessageFormatter;
import com.alvilia.imogen.builder.command.LineWriter;
import com.alvilia.imogen.error.BuildRuleException;
import com.alvilia.imogen.xml.DocumentParser;
import com.alvilia.imogen.error.LocatedException;
import com.alvilia.imogen.error.XmlElement;
import com.alvilia.util.FileUtil;
import com.alvilia.util.Formats;
import com.alvilia.util.XmlLineList;

import java.io.IOException;
import java.util.Collection;

public abstract class ReferenceScanner extends ToolBase implements Constructible, Browsable {
public static boolean fixUpCase = false;
public static boolean detectCase = false;
	protected      boolean	strict;
	protected      boolean	warnings;
	/**
	 * Created on the first unresolved reference in strict mode; until then it is null, so
	 * getErrors returns null.
	 */
	private        XmlLineList	errors;
	protected      String[]	extensions;
	protected	   String	arguments;
	protected	   String	workingDir;
	
	protected ReferenceScanner()	{
		super();
	}
	
	public void construct(DocumentParser par, Object context, XmlElement elem) throws LocatedException {
		super.construct(par, elem);
		strict		= par.resolveValue(null, elem.getAttribute("strict",   "")).equalsIgnoreCase("true");
		warnings	= par.resolveValue(null, elem.getAttribute("warnings",   "")).equalsIgnoreCase("true");
		// Used by resolveReferences as the second lookup root, after the scanned file's own
		// directory.
		workingDir	= par.getBasePath();
		arguments	= par.resolveValue(null, elem.getChildText("arguments",  "")).trim();
		// Lower-cased before splitting, so "C,H" gives the keys c and h; spaces around entries are
		// not trimmed, so "c, h" gives " h".
		extensions	= par.resolveValue(null, elem.getRequiredChild("extensions").getText()).toLowerCase().split(",");
	}
	
	/**
	 * Read any references to build files from the file in the form of workspace paths.
	 * @throws BuildRuleException
	 * @throws IOException 
	 */
	public final XmlLineList readReferences(Workspace proj, BuildFile bf) throws BuildRuleException, IOException {
		// Passes no progress writer, so the subclass receives a null out.
		return readReferences(proj, bf, null);
	}
	
	abstract public XmlLineList readReferences(Workspace proj, BuildFile bf, LineWriter out) throws BuildRuleException, IOException;
	
	/**
	 * Resolve references read from a file, trying paths relative to the file and to the working directory.
	 * @throws BuildRuleException
	 */
	public JobReferenceSet resolveReferences(BuildContext context, BuildFile bf, XmlLineList initialReferences, LineWriter out) throws BuildRuleException {
		JobReferenceSet refs  = new JobReferenceSet(context, this, initialReferences.size());
		Workspace proj = context.getWorkspace();
		String bfPath = FileUtil.directoryWithSlash(bf.getFullPath());
		for (String ref : initialReferences) {
			int lineNum = -1;
			String resolvedPath = null;
			try {
				// A reference may carry a line number after its first '#': "inc/a.h#12" becomes
				// ref "inc/a.h" with lineNum 12, and without '#' lineNum stays -1. A non-numeric
				// suffix such as "a.h#x" aborts the whole call with a BuildRuleException.
				int colPos = ref.indexOf('#');
				lineNum = colPos == -1 ? -1 : Integer.parseInt(ref.substring(colPos+1));
				ref = colPos == -1 ? ref : ref.substring(0, colPos);
			} catch (NumberFormatException e) {
				throw new BuildRuleException("Invalid output from "+this+", '"+ref+"'");
			}
			
			BuildFile child = null;
			// A "$/" prefix marks a workspace path, so "$/lib/x.h" is looked up as "lib/x.h" with
			// no further fallback.
			if (ref.startsWith("$/")) {
				//	ref is already resolved.
				child = proj.findResource(ref.substring(2));
			} else {
				//	ref is relative to this or working directory.
				child = proj.findResource(FileUtil.normalize(bfPath + ref));
				// The scanned file's directory is tried first; only on a miss is the working
				// directory tried, and last the text exactly as given.
				if (child == null) {
					child = proj.findResource(FileUtil.normalize(workingDir + ref));
				}
				if (child == null) {				// Fall back to the reference as given.
					child = proj.findResource(ref);
				}
			}
			
			if (out != null) {
				// Progress output is best-effort: any failure while writing it is swallowed so
				// that it cannot stop resolution.
				try {
					if (child != null) {
						out.writeLine("Resolved "+ref+" to "+child.getFullPath());
					} else {
						out.writeLine("Could not resolve "+ref+", ignoring");
					}
				} catch (Exception e) {
					// Ignore.
				}
			}

			if (child != null) {
				refs.add(child);
			} else {
				// Unresolved references are left out of the result; referenceNotFound decides
				// whether they become errors, warnings or nothing.
				referenceNotFound(context, lineNum, ref, bf.getCanonicalPath());
			}
		}
		return refs;
	}

	@Override
	public void browse(BuildManager mgr, Collection rows) {
		rows.add(getClass().getName());
		rows.add("Arguments: "+arguments);
		rows.add("Extensions: "+Formats.arrayToString(extensions));
		rows.add("Strict: "+strict);
		rows.add("Warnings: "+warnings);
	}

	protected void referenceNotFound(BuildContext context, int lineNum,
			String ref, String fileName) {
		// Strict wins over warnings: with both set, the message goes only to the error list,
		// formatted with the file and the line, which is -1 when the reference had no '#'.
		if (strict) {
			if (errors == null) {
				errors = new XmlLineList();
			}
			errors.add(MessageFormatter.getCurrentFormatter().format("Error: Couldn't resolve reference to '" + ref + "'", fileName, lineNum));
		} else if (warnings) {
			Logger2.getInstance().logBuildError(new BuildError("Warning: Couldn't resolve reference to '" + ref + "'", fileName, lineNum));
		}
		// Ignore completely if not strict and no warnings.
	}
	
	/**
	 * @return Any unresolved-reference errors collected in strict mode.
     */
	public XmlLineList getErrors() {
		return errors;
	}
	
	/**
	 * @return A checksum representing the version number of the scanner.
	 *  This should be changed whenever the behavior of the scanner changes.
	 */
	public abstract long getVersion();
	
	/**
	 * Default text for the syntax column of the scanner help table.
	 */
	public String getSyntax() {
		return "-";
	}
	
	public String[] getExtensions() {
		return extensions;
	}
	
	public String getKey() {
		return "";
	}
}
