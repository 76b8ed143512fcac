package com.alvilia.imogen.utils;

import com.alvilia.util.XmlLineList;

import java.util.Map;

import org.xmlpull.mxp1.MXParser;

/**
 * Collecton of methods for use when reading or writing XML files, and escaping
 * data for persistence.
 */
public final class XmlSupport
{
	static
	{
		Class[] StringList__StringList = { XmlLineList.class, XmlLineList.class };
        Class[] Map__String_StringList_StringList = { Map.class, String.class, XmlLineList.class, XmlLineList.class };
	}
	
    private static org.xmlpull.v1.XmlPullParserFactory parserFactory = null;

	/**
	 * Constructs a new Simple XML parser.
	 * 
	 * @throws RuntimeException
	 *             If no usable parser is found
	 */
    public static MXParser newParser()
	{
		// The factory is created once, on the first call, and reused; each call returns a new
		// parser.
		if (parserFactory == null)
		{
			try
			{
                parserFactory = org.xmlpull.v1.XmlPullParserFactory.newInstance("org.xmlpull.mxp1.MXParser", null);
			}
            catch (org.xmlpull.v1.XmlPullParserException ex)
			{
				// A missing parser implementation becomes an unchecked exception.
				throw new RuntimeException(ex);
			}
	
			parserFactory.setNamespaceAware(false);
		}

		try
		{
			return (MXParser)parserFactory.newPullParser();
		}
        catch (org.xmlpull.v1.XmlPullParserException ex)
		{
			throw new RuntimeException(ex);
		}
	}
	
	/**
	 * Escapes a string, replacing dangerous XML and HTML sequences with their
	 * safe counterparts.
	 * 
	 * @param orig  The text to escape
	 * 
	 * @return Safe string data
	 */
	public static String escapeXml(String orig)
	{
        // Ampersands go first so the entities added below are not escaped again: "a<b & 'c'" gives
        // "a&lt;b &amp; &apos;c&apos;".
        String rstr = orig.replace("&", "&amp;");

        return rstr.replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;").replace("\"", "&quot;");
	}
}
