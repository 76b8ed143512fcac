/*
 * Appends each output line to a shared XmlLineList as a message element with a fixed priority; the
 * line text is XML-escaped, and the priority is inserted as given.
 */
package com.alvilia.imogen.builder.report;

import com.alvilia.imogen.builder.LineHandler;
import com.alvilia.imogen.utils.XmlUtil;
import com.alvilia.util.XmlLineList;

final class XmlMessageListener implements LineHandler
{
	private final XmlLineList output;
	private final String priority;

	XmlMessageListener( XmlReport report, XmlLineList output, String priority )
	{
		this.output = output;
		this.priority = priority;
	}

	public final void handleLine( String line )
	{
		output.add( "<message priority=\"" + this.priority + "\">"
				+ XmlUtil.escapeXml( line ) + "</message>" );
	}
}
