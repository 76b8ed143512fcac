/*
 * Keeps a registry that maps lower-case file extensions to the configured reference scanner that
 * handles them. A static table maps short names such as "cpp" or "regex" to scanner class names,
 * and getScanner turns a rule's class text into a Class, treating unknown text as a full class
 * name. The constructor creates one scanner per rule element through the parser, keeps only those
 * applicable to the build context, and registers each one under every extension it claims.
 * printHelp lists each distinct scanner class with its short names and its argument syntax.
 */
package com.alvilia.imogen.scanners;

import com.alvilia.atg.AtgiScanner;
import com.alvilia.imogen.BuildContext;
import com.alvilia.imogen.Logger2;
import com.alvilia.imogen.error.BuildException;
import com.alvilia.imogen.error.BuildRuleException;
import com.alvilia.imogen.utils.CrashReporter;
import com.alvilia.imogen.xml.DocumentParser;
import com.alvilia.imogen.error.LocatedException;
import com.alvilia.imogen.error.XmlElement;
import com.alvilia.util.Formats;
import com.alvilia.util.XmlLineList;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

@SuppressWarnings("serial")
public class ReferenceScanners extends HashMap<String,ReferenceScanner> {
	/**
	 * Several keys can share one class: cpp, c, c++ and c/c++ all map to CppScanner. Keys are
	 * lower-case because getScanner lower-cases the lookup.
	 */
	final static Map<String,String> shortNames = new HashMap<String,String>();
	
	static {
		String clsName = RegexScanner.class.getCanonicalName();
		shortNames.put("regex", clsName);
		clsName = AsmScanner.class.getCanonicalName();
		shortNames.put("asm", clsName);
		clsName = CppScanner.class.getCanonicalName();
		shortNames.put("cpp", clsName);
		shortNames.put("c/c++", clsName);
		shortNames.put("c", clsName);
		shortNames.put("c++", clsName);
		clsName = RcScanner.class.getCanonicalName();
		shortNames.put("rc", clsName);
		clsName = LkScanner.class.getCanonicalName();
		shortNames.put("lk", clsName);
		clsName = AtgiScanner.class.getCanonicalName();
		shortNames.put("atgi", clsName);
		clsName = SimpleXMLScanner.class.getCanonicalName();
		shortNames.put("simplexml", clsName);
		clsName = NativeScanner.class.getCanonicalName();
		shortNames.put("native", clsName);
		clsName = XSLTScanner.class.getCanonicalName();
		shortNames.put("xslt", clsName);
		clsName = ResXScanner.class.getCanonicalName();
		shortNames.put("resx", clsName);
		clsName = ExeScanner.class.getCanonicalName();
		shortNames.put("exe", clsName);
		clsName = ElfScanner.class.getCanonicalName();
		shortNames.put("elf", clsName);
	}
	
	@SuppressWarnings("unchecked")
	public ReferenceScanners(DocumentParser p, BuildContext context, List<XmlElement> elems) throws LocatedException {
		super();
		for (XmlElement elem : elems) {
			// The class child is required, and its trimmed text is either a short name or a full
			// class name.
			final String cls = elem.getRequiredChild("class").getText().trim();
			try {
				ReferenceScanner scanner = (ReferenceScanner)p.createElement(getScanner(cls), context, elem);
				if (scanner.isApplicable(context))	{
					for (String ext : scanner.getExtensions()) {
						ReferenceScanner  oldSc = get(ext);
						// A new scanner replaces the one already registered for an extension
						// unless that earlier scanner's isBestApplicable returns true against it;
						// an extension with no scanner yet always takes the new one.
						if ((oldSc == null) || (!oldSc.isBestApplicable(context, scanner))) {
							put(ext, scanner);
						}
					}
				} else {
					Logger2.getInstance().logVerboseRules(
							"Scanner "+cls+" not applicable for "+context.getDisplayName());
				}
			} catch (BuildRuleException bre) {
				// Wraps rule errors with the element so the failure is reported at its location in
				// the rules file.
				throw new LocatedException(bre, elem);
			}
		}
	}

	private static Class getScanner(String key) throws BuildRuleException {
		String cls = key;
		// Short names match case-insensitively ("CPP" finds cpp), but an unmatched key goes to
		// Class.forName unchanged, so full class names are case-sensitive.
		final String asClass = shortNames.get(key.toLowerCase());
		if (asClass != null) {
			cls = asClass;
		}
		try {
			return Class.forName(cls);
		} catch (ClassNotFoundException e) {
			throw new BuildRuleException("Class not found: "+e.getMessage()+"\n... whilst instantiating scanner '"+cls+"'");
		} catch (Throwable t) {
			// Any other failure while loading, such as an error thrown by a static initializer,
			// goes to the crash reporter before it is rethrown as a rule error.
			CrashReporter.reportError(t, null);
			throw new BuildRuleException("Error creating scanner: " + t.getMessage()+"\n... whilst instantiating scanner '"+cls+"'");
		}
	}

	public static void printHelp() {
		Logger2.getInstance().log("");
		printHelp("Reference Scanner", "Short Name(s)", "Arguments");
		printHelp("-----------------", "-------------", "---------");
		// The sorted set removes classes repeated under several short names and orders the rows by
		// class name.
		Set<String> classNames = new TreeSet<String>();
		classNames.addAll(shortNames.values());
		for (String clsName : classNames) {
			try {
				// The instance comes from the no-argument constructor and is used only to ask
				// getSyntax; it is not constructed from a rule here.
				ReferenceScanner scanner = (ReferenceScanner)getScanner(clsName).newInstance();
				XmlLineList names = new XmlLineList();
				for (Map.Entry<String,String> entry : shortNames.entrySet()) {
					if (entry.getValue().equals(clsName)) {
						names.add(entry.getKey());
					}
				}
				printHelp(clsName, names.join(", "), scanner.getSyntax());
			} catch (Exception e) {
				throw new BuildException(e);
			}
		}
	}

	private static void printHelp(String clsName, String shortName, String syntax) {
		// Pads the columns to 46 and 20 characters so the rows line up under the header lines.
		Logger2.getInstance().log(Formats.padRight(clsName, 46) + Formats.padRight(shortName, 20) + syntax);
	}
	
	/**
	 * Creates an empty registry with no scanners.
	 */
	public ReferenceScanners() {
		
	}
}
