/*
 * Scans ResX resource XML: it pull-parses the file after skipping any byte-order mark and reports
 * the file path held in each file-reference data entry. processDocument keeps a stack of open
 * element names; a data element whose type attribute lacks the ResXFileRef type name is pushed as
 * an empty name, so its contents no longer match. Text directly inside data/value at depth three
 * is cut at the first ';', and the part before it is recorded with the current line as
 * "path#line". XML errors become BuildRuleExceptions located at the file and line.
 */
package com.alvilia.imogen.scanners;

import com.alvilia.imogen.BuildContext;
import com.alvilia.imogen.BuildFile;
import com.alvilia.imogen.Workspace;
import com.alvilia.imogen.builder.MessageFormatter;
import com.alvilia.imogen.builder.command.LineWriter;
import com.alvilia.imogen.error.BuildException;
import com.alvilia.imogen.error.BuildRuleException;
import com.alvilia.imogen.io.IoUtils;
import com.alvilia.imogen.utils.XmlUtil;
import com.alvilia.imogen.xml.BomSkippingInputStream;
import com.alvilia.imogen.xml.DocumentParser;
import com.alvilia.imogen.error.LocatedException;
import com.alvilia.imogen.error.XmlElement;
import com.alvilia.util.XmlLineList;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ResXScanner extends ReferenceScanner {
	private static final long serialVersionUID = 1L;

	@Override
	public XmlLineList readReferences(Workspace proj, BuildFile bf, LineWriter out) throws BuildRuleException, IOException {
		XmlLineList references = new XmlLineList();
		MXParser parser = XmlUtil.newParser();
		FileInputStream fileIn = new FileInputStream(bf.getFile());
		BomSkippingInputStream bomIn = new BomSkippingInputStream(fileIn);
		InputStreamReader reader = new InputStreamReader(bomIn);
		try {
			parser.setInput(reader);
			processDocument(parser, references);
		} catch (XmlPullParserException e) {
			throw new BuildRuleException(MessageFormatter.getCurrentFormatter().format(e.getMessage(), bf.getCanonicalPath(), e.getLineNumber()));
		} finally {
			IoUtils.closeQuietly(reader);
			IoUtils.closeQuietly(bomIn);
			IoUtils.closeQuietly(fileIn);
		}
		return references;
	}
	
	public void processDocument(MXParser parser, XmlLineList references) throws IOException, XmlPullParserException {
		String text;
		List<String> tags = new ArrayList<String>();
		int eventType = parser.getEventType();
		do {
			if (eventType == XmlPullParser.START_TAG) {
				text = parser.getName();
				// Renaming a non-file data element to "" keeps the stack balanced while excluding
				// its value text from the depth-three check.
				if (text.equals("data") && !getAttribute(parser, "type").contains("System.Resources.ResXFileRef")) {
					text = "";
				}
				tags.add(text);
			} else if (eventType == XmlPullParser.END_TAG) {
				tags.remove(tags.size() - 1);
			} else if (eventType == XmlPullParser.TEXT && tags.size() == 3 && tags.get(1).equals("data") && tags.get(2).equals("value")) {
				text = parser.getText();
				int split = text.indexOf(';');
				// split > 0 skips text with no ';' and text starting with ';', which would give an
				// empty path.
				if (split > 0) {
					references.add(text.substring(0, split) + "#" + parser.getLineNumber());
				}
			}
			eventType = parser.next();
		} while (eventType != XmlPullParser.END_DOCUMENT);
		// Each start tag pushes and each end tag pops, so a non-empty stack here means the start
		// and end events did not balance.
		if (!tags.isEmpty()) {
			throw new BuildException("Stack non-empty after parse");
		}
	}
	
	private String getAttribute(MXParser parser, String name) {
		for (int i = 0; i < parser.getAttributeCount(); i++) {
			if (parser.getAttributeName(i).equals(name)) {
				return parser.getAttributeValue(i);
			}
		}
		// A missing attribute yields "", which cannot contain the type name, so such data elements
		// are ignored.
		return "";
	}

	public void construct(DocumentParser parser, Object context, XmlElement elem) throws LocatedException {
		super.construct(parser, context, elem);
	}
	
	public String getSyntax() {
		return "";
	}

	@Override
	public long getVersion() {
		// A constant version, since this scanner takes no arguments that change its behaviour.
		return 1;
	}
	@Override
	public String toString() {
		return "Microsoft ResX XML scanner (ResXScanner)";
	}
}
