/*
 * Scans Windows resource scripts for referenced files by reading the resource line by line. It
 * tries the inherited CppScanner patterns first, then three patterns for ICON, HTML and BITMAP
 * statements. The first pattern that matches a line adds its first group, and no later pattern is
 * tried on that line. A missing file gives null instead of an exception.
 */
package com.alvilia.imogen.scanners;

import com.alvilia.imogen.BuildFile;
import com.alvilia.imogen.Workspace;
import com.alvilia.imogen.builder.command.LineWriter;
import com.alvilia.imogen.io.IoUtils;
import com.alvilia.util.XmlLineList;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RcScanner extends CppScanner {
	private static Pattern rcPatterns[];
	
	static {
		rcPatterns = new Pattern[patterns.length + 3];
		System.arraycopy(patterns, 0, rcPatterns, 0, patterns.length);
		// The quoted name is captured non-greedily: the line IDI_APP ICON "res/app.ico" yields
		// res/app.ico.
		rcPatterns[patterns.length + 0] = Pattern.compile("^\\s*\\S+\\s+ICON\\s+\"(.+?)\"");
		rcPatterns[patterns.length + 1] = Pattern.compile("^\\s*\\S+\\s+HTML\\s+\"(.+?)\"");
		rcPatterns[patterns.length + 2] = Pattern.compile("^\\s*\\S+\\s+BITMAP\\s+\"(.+?)\"");
	}
	
	public RcScanner () {
    }

	public RcScanner (String arguments, String[] extensions, String workingDir) {
		super (arguments, extensions, workingDir);
	}

    @Override
    public XmlLineList readReferences(Workspace ws, BuildFile resource, LineWriter lw) throws IOException {
		try {
			XmlLineList refs = new XmlLineList();
			LineNumberReader lnr = null;
			String s;
			try {
				lnr = new LineNumberReader(new FileReader(resource.getFile()));
				while ((s = lnr.readLine()) != null) {
					for (int i = 0; i < rcPatterns.length; i++) {
						Matcher m = rcPatterns[i].matcher(s);
						if (m.find()) {
							refs.add(m.group(1));
							break;
						}
					}
				}
			} finally {
				IoUtils.closeQuietly(lnr);
			}
			return refs;
		} catch (FileNotFoundException ex) {
		}
		return null;
    }

	@Override
	public String toString() {
		return(".rc File Reference Scanner (RcScanner)");
	}
}
