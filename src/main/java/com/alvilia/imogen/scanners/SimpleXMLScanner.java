/*
 * Treats the trimmed text inside chosen XML elements as references. construct takes the element
 * names from the comma-separated arguments; readReferences pull-parses the file after skipping any
 * byte-order mark, and processDocument adds each non-empty text inside a listed element as
 * "text#line". The list being filled is held in a field only for the length of one call, so a call
 * that starts while another is running is refused. Parse errors make the file yield an empty list
 * instead of failing.
 */
package com.alvilia.imogen.scanners;

import com.alvilia.imogen.BuildContext;
import com.alvilia.imogen.BuildFile;
import com.alvilia.imogen.Logger2;
import com.alvilia.imogen.Workspace;
import com.alvilia.imogen.builder.command.LineWriter;
import com.alvilia.imogen.io.IoUtils;
import com.alvilia.imogen.utils.Crc64;
import com.alvilia.imogen.utils.XmlUtil;
import com.alvilia.imogen.xml.BomSkippingInputStream;
import com.alvilia.imogen.xml.DocumentParser;
import com.alvilia.imogen.error.LocatedException;
import com.alvilia.imogen.error.XmlElement;
import com.alvilia.util.BuildFileSet;
import com.alvilia.util.XmlLineList;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ConcurrentModificationException;

import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SimpleXMLScanner extends ReferenceScanner {
	private static final long serialVersionUID = 1L;

	private BuildFileSet elements;
	private XmlLineList references;
	private long version;
	
	public SimpleXMLScanner() {
		super();
	}
	
	@Override
	public XmlLineList readReferences(Workspace proj, BuildFile bf, LineWriter out) throws IOException {
		// references is non-null only while a scan is running, so finding it set means another
		// scan is in progress on this instance.
		if (references != null) {
			throw new ConcurrentModificationException(SimpleXMLScanner.class.getSimpleName() + " is not thread-safe");
		}
		references = new XmlLineList();
		MXParser parser = com.alvilia.imogen.utils.XmlUtil.newParser();
		FileInputStream fileIn = new FileInputStream(bf.getFile());
		BomSkippingInputStream bomIn = new BomSkippingInputStream(fileIn);
		InputStreamReader reader = new InputStreamReader(bomIn);
		try {
			parser.setInput(reader);
			processDocument(parser);
			return references;
		} catch (XmlPullParserException e) {
			// Parse errors are printed and logged, and the file yields an empty list.
			e.printStackTrace();
			Logger2.getInstance().warn("Cannot scan " + bf + ": " + e.getMessage());
		} finally {
			IoUtils.closeQuietly(reader);
			IoUtils.closeQuietly(bomIn);
			IoUtils.closeQuietly(fileIn);
			// Cleared in finally even when the scan fails, so the next call is allowed; the list
			// already returned stays with the caller.
			references = null;
		}
		return XmlLineList.empty;
	}
	
	public void processDocument(MXParser parser) throws IOException, XmlPullParserException {
		String text;
		boolean inSection = false;
		int eventType = parser.getEventType();
		do {
			if (eventType == XmlPullParser.START_TAG) {
				text = parser.getName();
				// Only the element just opened counts, and any end tag closes the section:
				// <ref>a<b/>c</ref> collects "a" but not "c".
				inSection = elements.contains(text);
			} else if (eventType == XmlPullParser.END_TAG) {
				inSection = false;
			} else if (eventType == XmlPullParser.TEXT && inSection) {
				text = parser.getText().trim();
				if (!text.isEmpty()) {
					references.add(text + "#" + parser.getLineNumber());
				}
			}
			eventType = parser.next();
		} while (eventType != XmlPullParser.END_DOCUMENT);
	}
	
	@Override
	public void construct(DocumentParser par, Object context, XmlElement elem) throws LocatedException {
		super.construct(par, context, elem);
		// The version is a CRC of the arguments, so changing the element list changes getVersion.
		version = Crc64.updateCrc(238L, arguments);
		// Names are trimmed, so "include, import" selects the elements include and import.
		String args[] = arguments.split(",");
		elements = new BuildFileSet(String.class, args.length);
		for (String arg : args) {
			elements.add(arg.trim());
		}
	}
	
	@Override
	public String getSyntax() {
		return "<element>[,<elements>]+";
	}

	@Override
	public long getVersion() {
		return version;
	}
}
