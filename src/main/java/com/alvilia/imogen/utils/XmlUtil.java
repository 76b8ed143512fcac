/*
 * Creates pull parsers from a factory built on first use, and escapes text for XML.
 */
package com.alvilia.imogen.utils;

import com.alvilia.util.XmlLineList;

import java.util.Map;

import org.xmlpull.mxp1.MXParser;

public final class XmlUtil
{
	private static final Class[] CONSTRUCTOR_ARGUMENT = new Class[] { XmlLineList.class, XmlLineList.class };

	private static final Class[] DETAIL_ARGUMENTS = new Class[] { Map.class, String.class, XmlLineList.class, XmlLineList.class };

	private static org.xmlpull.v1.XmlPullParserFactory parserFactory = null;

	/**
	 * @return Returns a new XmlPullParser object.
	 */
	public static MXParser newParser()
	{
		// The factory is created once, for the MXParser class, with namespace processing turned
		// off; its checked errors are rethrown as unchecked exceptions.
		if (parserFactory == null)
		{
			try
			{
				parserFactory = org.xmlpull.v1.XmlPullParserFactory.newInstance("org.xmlpull.mxp1.MXParser", null);
			}
			catch (final org.xmlpull.v1.XmlPullParserException e)
			{
				throw new RuntimeException(e);
			}

			parserFactory.setNamespaceAware(false);
		}
		try
		{
			// The cast holds because the factory was built for the MXParser class.
			return (MXParser) parserFactory.newPullParser();
		}
		catch (final org.xmlpull.v1.XmlPullParserException e)
		{
			throw new RuntimeException(e);
		}
	}

	public static String escapeXml(final String str)
	{
		// "&" must be replaced first, otherwise "<" would become "&lt;" and then "&amp;lt;".
		String result = str.replace("&", "&amp;");
		result = result.replace("<", "&lt;");
		result = result.replace(">", "&gt;");
		result = result.replace("'", "&apos;");
		result = result.replace("\"", "&quot;");

		// For example, a<b & 'c' becomes a&lt;b &amp; &apos;c&apos;.
		return result;
	}
}
