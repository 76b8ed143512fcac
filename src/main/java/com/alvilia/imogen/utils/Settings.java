/*
 * A String-to-String map kept sorted by key, with typed getters and setters and a text form of
 * escaped key=value pairs that parse reads back from '|'-separated text.
 */
package com.alvilia.imogen.utils;

import java.util.Iterator;
import java.util.TreeMap;

public class Settings extends TreeMap
{
	public final boolean getBoolean(String key, boolean defaultValue)
	{
		String s;
		if ((s = (String) get(key)) != null)
		{
			// parseBoolean yields true only for "true" in any case, so any other stored text reads
			// as false, not as the default.
			return Boolean.parseBoolean(s);
		}
		return defaultValue;
	}
	public final int getInt(String key, int defaultValue)
	{
		String s;
		if ((s = (String) get(key)) != null)
		{
			// A stored value that isn't a decimal int throws NumberFormatException instead of
			// falling back to defaultValue.
			return Integer.parseInt(s);
		}
		return defaultValue;
	}
	public final String getString(String key, String defaultValue)
	{
		String value;
		if ((value = (String) get(key)) != null)
		{
			return value;
		}
		return defaultValue;
	}
	
	public final void setBoolean(String key, boolean val)
	{
		put(key, Boolean.toString(val));
	}
	public final void setInt(String key, int val)
	{
		put(key, Integer.toString(val));
	}
	public final void setLong(String key, long val)
	{
		put(key, Long.toString(val));
	}
	
	public final String serialize(char sep)
	{
		StringBuilder b = new StringBuilder( size() * 40 );
		
		for (Iterator i = entrySet().iterator(); i.hasNext(); )
		{
			java.util.Map.Entry entry = (java.util.Map.Entry)i.next();
			
			// The separator goes before each entry after the first, including an entry that is
			// then skipped for a null key or value.
			if (b.length() != 0)						
			{
				b.append(sep);
			}
			
			if( entry.getKey() == null || entry.getValue() == null )
			{
				System.err.println( "Warning:  invalid keyval pair: key=" + (String)entry.getKey() + ", value=" + (String)entry.getValue() );
				continue;
			}
			b.append( escape( (String)entry.getKey() ) ).append('=').append( escape( (String)entry.getValue() ) );
		}
		return b.toString();
	}
	
	private static String unescape(String s)
	{
		// Reverses escape. "%25" is replaced last, so a literal "%3d" that escape wrote as "%253d"
		// comes back as "%3d" rather than "=".
		String result = s;
		result = result.replace("%0a", "\n");
		result = result.replace("%3d", "=");
		result = result.replace("%a6", "|");
		result = result.replace("%25", "%");
		return result;
	}
	
	public static Settings parse(String s)
	{
		Settings result = new Settings();
		
		// Only '|' separates pairs here, so text from serialize round-trips when sep is '|'. Empty
		// pieces are skipped.
		String [] pairs = s.split("\\|" );
		for( String pair : pairs )
		{
			if( pair == null || pair.length() <= 0 )
			{
				continue;
			}

			int i = pair.indexOf('=');
			if( i == -1 )
			{
				throw new IllegalArgumentException("Missing '=' in '" + pair + "'");
			}
			result.put( unescape(pair.substring(0, i)), unescape(pair.substring(i+1)));
		}
		return result;
	}

	private static String escape(String s)
	{
		String result = s;
		// '%' is escaped first so that the percent signs added by the later replacements are not
		// escaped again; for example, "a=b" becomes "a%3db".
		result = result.replace("%", "%25");
		result = result.replace("|", "%a6");
		result = result.replace("=", "%3d");		
		result = result.replace("\n", "%0a");
		return result;
	}
}
