/*
 * Scans an XML file for references. Each start tag with a "uri" attribute adds "uri#line" to a
 * list, using the pull parser's current line. readReferences opens the file through a BOM-skipping
 * stream, runs processDocument, and returns that list. The references field is set only for the
 * length of one call, so a second call made while one runs throws ConcurrentModificationException.
 * Scanning stops after the end tag "parseacceleration".
 */
package com.alvilia.atg;

import com.alvilia.imogen.BuildFile;
import com.alvilia.imogen.Workspace;
import com.alvilia.imogen.builder.command.LineWriter;
import com.alvilia.imogen.error.BuildException;
import com.alvilia.imogen.io.IoUtils;
import com.alvilia.imogen.scanners.ReferenceScanner;
import com.alvilia.imogen.utils.XmlUtil;
import com.alvilia.imogen.xml.BomSkippingInputStream;
import com.alvilia.util.FileUtil;
import com.alvilia.util.XmlLineList;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ConcurrentModificationException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.mxp1.MXParser;

public class AtgiScanner extends ReferenceScanner {

	private static final long serialVersionUID = 1L;
	/**
	 * Non-null only while readReferences runs, so it doubles as the in-use flag.
	 */
	private XmlLineList references;
	/**
	 * Set by processEndElement to end the event loop early.
	 */
	private boolean earlyOut;

	@Override
	public XmlLineList readReferences(Workspace ws, BuildFile entry, LineWriter diagnostics) throws IOException {
		if (this.references != null)
			throw new ConcurrentModificationException(AtgiScanner.class.getSimpleName()+" is not thread-safe");

		this.references = new XmlLineList();
		
		MXParser parser = XmlUtil.newParser();
		
		FileInputStream fis = new FileInputStream(entry.getFile());
		BomSkippingInputStream bomis = new BomSkippingInputStream(fis);
		// With no charset given, the reader decodes using the platform default charset.
		InputStreamReader reader = new InputStreamReader(bomis);
		try {
				parser.setInput(reader);
				processDocument(parser);
				// The caller keeps this list even though the finally block then clears the field.
				return this.references;
			
			
		} catch (XmlPullParserException e) {
			// A parse error is passed to the caller as an IOException.
			throw new IOException("Cannot parse " + entry.getFile() + ": " + e.getMessage(), e);
		} finally {
			IoUtils.closeQuietly(reader);
			IoUtils.closeQuietly(bomis);
			IoUtils.closeQuietly(fis);
			// Clearing the field lets the same instance scan the next file.
			this.references = null;
		}
		
	}



	public void processDocument(MXParser parser) throws IOException, XmlPullParserException {
		// Reset on each run because the instance is reused across files.
		this.earlyOut = false;
		int eventType = parser.getEventType();
		do {
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
			case XmlPullParser.END_DOCUMENT:
				break;
			case XmlPullParser.START_TAG:
				processStartElement(parser);
				break;
			case XmlPullParser.END_TAG:
				processEndElement(parser);
				break;
			case XmlPullParser.TEXT:
				break;
			default:
				throw new BuildException("Unknown XPP event "+eventType);
			}
			// Once earlyOut is set, no further events are handled.
			eventType = parser.next();
		} while (eventType != XmlPullParser.END_DOCUMENT && !earlyOut);
		
	}
	
	public void processStartElement(MXParser parser) {
		String uri;
		if ( (uri = parser.getAttributeValue(null, "uri")) != null) {
			this.references.add(uri+"#"+parser.getLineNumber());
		}
	}
	
	public void processEndElement(MXParser parser) {
		// The tag name is matched exactly and is case-sensitive.
		if (parser.getName().equals("parseacceleration")) {
			this.earlyOut = true;
		}
	}
	
	String cleanPath(String relativeTo, String path) {
		path = FileUtil.normalize(path);
		// The normalized path must be at least as long as relativeTo. The leading part is compared
		// ignoring case and stripped on a match, so "C:/src/" and "c:/src/a.x" give "a.x" when
		// normalizing leaves the path as is.
		String relToPrefix = path.substring(0, relativeTo.length());
		if (relToPrefix.equalsIgnoreCase(relativeTo))
			path = path.substring(relativeTo.length());
		return path;
	}

	@Override
	public long getVersion() {
		return 7;
	}

}
