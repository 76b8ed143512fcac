/*
 * Runs an XSLT stylesheet over each file and takes every non-blank line of the output as a
 * reference. construct registers the stylesheet named by the arguments as a workspace resource and
 * compiles it once into a Transformer that every scan reuses. If compilation fails, the
 * transformer stays null, and each later scan only logs a warning and returns an empty list.
 */
package com.alvilia.imogen.scanners;

import com.alvilia.imogen.Logger2;
import com.alvilia.imogen.BuildContext;
import com.alvilia.imogen.BuildFile;
import com.alvilia.imogen.Workspace;
import com.alvilia.imogen.builder.command.LineWriter;
import com.alvilia.imogen.error.BuildException;
import com.alvilia.imogen.xml.DocumentParser;
import com.alvilia.imogen.error.LocatedException;
import com.alvilia.imogen.error.XmlElement;
import com.alvilia.util.XmlLineList;

import java.io.StringWriter;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Scanner that reads references from the output of an XSLT transform, one per line.
 */
public class XSLTScanner extends ReferenceScanner {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Created in the constructor so that construct can compile the stylesheet with it.
	 */
	private TransformerFactory tfactory;
	private Transformer transformer;
	
	private BuildFile xslt;
	
	public XSLTScanner() {
		tfactory = TransformerFactory.newInstance();
	}

	@Override
	public XmlLineList readReferences(Workspace proj, BuildFile bf, LineWriter svr) {
		if (transformer != null) {
			final StringWriter sw = new StringWriter();
			StreamSource input  = new StreamSource(bf.getFile());
			StreamResult output = new StreamResult(sw);
			try {
				transformer.transform(input, output);
			} catch (TransformerException e) {
				e.printStackTrace();
				// Transform errors are printed and logged, and the file yields an empty list.
				Logger2.getInstance().warn("Cannot scan " + bf + ": " + e.getMessage());
				return XmlLineList.empty;
			}
			final XmlLineList refs = new XmlLineList();
			// Splits on '\n' and trims each line, so "\r\n" output works and blank lines are
			// dropped.
			for (String line : sw.toString().split("\n")) {
				line = line.trim();
				if (line.length() > 0) {
					refs.add(line);
				}
			}
			return refs;
		} else {
			Logger2.getInstance().warn("Cannot scan " + bf);
			return XmlLineList.empty;
		}
	}

	@Override
	public void construct(DocumentParser par, Object context, XmlElement elem) throws LocatedException {
		super.construct(par, context, elem);
		try {
			Workspace proj = par.getProject();
			// Resolves the arguments against the parser and adds the stylesheet relative to the
			// base path; a build failure is reported at the rule element.
			xslt = proj.addResource(par.getBasePath(), par.resolveValue(null, arguments));
		} catch (BuildException e) {
			throw new LocatedException(e.toString(), elem);
		}
		Source input = new StreamSource(xslt.getCanonicalPath());
		try {
			transformer = tfactory.newTransformer(input);
			// A factory without stream source and stream result support is rejected outright,
			// because readReferences relies on both.
			if (!(tfactory.getFeature(StreamSource.FEATURE)) || !(tfactory.getFeature(StreamResult.FEATURE))) {
				throw new RuntimeException("Installed transformer does not have stream facilities");
			}
		} catch (TransformerConfigurationException e) {
			// Doesn't matter if this fails, just means that we won't be able to scan that XSLT
		}
	}
	
	public String getSyntax() {
		return "< file>";
	}

	@Override
	public long getVersion() {
		// The version comes from the stylesheet resource's getLimit value rather than from a
		// constant.
		return xslt.getLimit();
	}
}
