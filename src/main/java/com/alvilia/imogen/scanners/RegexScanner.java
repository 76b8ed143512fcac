/*
 * Reads references by applying a regular expression, taken from the rule's arguments, to each line
 * of the file and collecting capture group 1 of every match.
 */
package com.alvilia.imogen.scanners;

import com.alvilia.imogen.BuildContext;
import com.alvilia.imogen.BuildFile;
import com.alvilia.imogen.Workspace;
import com.alvilia.imogen.builder.command.LineWriter;
import com.alvilia.imogen.io.IoUtils;
import com.alvilia.imogen.utils.Crc64;
import com.alvilia.imogen.xml.DocumentParser;
import com.alvilia.imogen.error.LocatedException;
import com.alvilia.imogen.error.XmlElement;
import com.alvilia.util.XmlLineList;

import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Include scanner that matches on a regular expression.
 */
public class RegexScanner extends ReferenceScanner {
	private static final long	serialVersionUID	= 1L;
	private Pattern pattern;
	private long	version;
	
	public RegexScanner() {
		super();
	}
	
	@Override
	public XmlLineList readReferences(Workspace proj, BuildFile bf, LineWriter out) throws IOException {
		String line;
		XmlLineList refs = new XmlLineList();
		LineNumberReader rdr = null;
		try {
			rdr = new LineNumberReader(new FileReader(bf.getFile()));
			while ((line = rdr.readLine()) != null) {
				Matcher matcher = pattern.matcher(line);
				// find repeats on the same line, so one line can yield several references; the
				// pattern needs at least one group, or group(1) throws.
				while (matcher.find()) {
					refs.add(matcher.group(1));
				}
			}
		} finally {
			IoUtils.closeQuietly(rdr);
		}
		return refs;
	}

	public void construct(DocumentParser parser, Object context, XmlElement elem) throws LocatedException {
		super.construct(parser, context, elem);
		pattern = Pattern.compile(arguments);
		// The version is a CRC seeded from a fixed value and fed the arguments, so changing the
		// pattern changes getVersion.
		version = Crc64.updateCrc(53261L, arguments);
	}
	
	public String getSyntax() {
		return "<regular expression>";
	}

	@Override
	public long getVersion() {
		return version;
	}
}
