/*
 * A TreeMap holding strings, with typed getters that parse the stored text and putters that store
 * values as text. serialize writes the pairs in key order as key=value, joined by the given
 * separator. escape turns '%', '|', '=' and newline into %25, %a6, %3d and %0a, and deserialize
 * splits on '|' and reverses the escaping. serializedLength predicts the UTF-8 length of that
 * output.
 */
package com.alvilia.imogen.utils;

import com.alvilia.imogen.Logger2;
import com.alvilia.imogen.error.BuildException;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class StringMap extends TreeMap
{
	
// Construction
	public StringMap() { }

	public StringMap( final StringMap other )
	{
		super();
		this.putAll( other );
	}
		
// Methods
	public final boolean getBoolean( final String key, final boolean defaultValue )
	{
		final String value = (String)this.get( key );
		if( value != null )
			return Boolean.valueOf( value ).booleanValue();
		else
			return defaultValue;
	}
    
	public final int getInt( final String key, final int defaultValue )
	{
		final String value = (String)this.get( key );
		// Integer.parseInt throws NumberFormatException for a stored value such as "12a".
		if( value != null )
			return Integer.parseInt( value );
		else
			return defaultValue;
	}
    
	public final String getString( final String name, final String defaultValue )
	{
		final String value = (String)this.get( name );
		if( value != null )
            return value;
		else
            return defaultValue;
	}

	public final void putBoolean( final String key, final boolean value )
	{
		this.put( key, Boolean.toString( value ) );
	}

	public final void putInt( final String key, final int value )
	{
		this.put( key, Integer.toString( value ) );
	}

	public final void putLong( final String key, final long value )
	{
		this.put( key, Long.toString( value ) );
	}

	public final String serialize(final char pairSeparator)
	{
		final StringBuilder buffer = new StringBuilder( this.size() * 40 );

		final Iterator i = this.entrySet().iterator();
		while( i.hasNext() )
		{
			final Map.Entry me = (Map.Entry)i.next();
                
			// The separator depends on whether anything was written before. A skipped first pair
			// therefore adds no separator, but a skipped later pair leaves two in a row, which
			// deserialize ignores as an empty segment.
			if( buffer.length() != 0 )
				buffer.append(pairSeparator);

			if( me.getKey() != null && me.getValue() != null )
			{
				buffer.append( escape( (String)me.getKey() ) );
				buffer.append( '=' );
				buffer.append( escape( (String)me.getValue() ) );
			}
			else
			{
				Logger2.getInstance().warn( new StringBuilder( "Invalid keyval pair: key=" ).append( (String)me.getKey() ).append( ", value=" ).append( (String)me.getValue() ).toString() );
			}
		}

		return buffer.toString();
	}

	private static String unescape( final String line )
	{
		// "%25" is undone last, so escaped text is not decoded twice: "%3d" escapes to "%253d",
		// and unescaping gives back "%3d", not "=".
		String findReplaceIn;
		findReplaceIn = line.replace( "%0a", "\n" );
		findReplaceIn = findReplaceIn.replace( "%3d", "=" );
		findReplaceIn = findReplaceIn.replace( "%a6", "|" );
		findReplaceIn = findReplaceIn.replace( "%25", "%" );
		return findReplaceIn;
	}
    
    public static StringMap deserialize( final String line )
    {
        final StringMap map = new StringMap();

        int split;
        // Only '|' splits, so output from serialize round-trips only when '|' was the separator.
        // String.split also drops trailing empty segments.
        final String[] splits = line.split( "\\|" );
        for( int i = 0, lastIndex = splits.length; i < lastIndex; ++i )
        {
        	final String s = splits[i];
        	if( s != null && s.length() > 0 )
        	{
        		// escape turns every '=' inside keys and values into %3d, so the first '=' is the
        		// divider: "a%3db=c" gives key "a=b" and value "c".
        		split = s.indexOf( '=' );
        		if( split == -1 )
        			Logger2.getInstance().warn( new StringBuilder( "Missing '=' in '" ).append( s ).append( "' deserializing StringMap" ).toString() );
        		else
        		{
        			final String k = unescape( s.substring( 0, split ) );
        			split += 1;
        			final String v = unescape( s.substring( split ) );
        			map.put( k, v );
        		}
        	}
        }
		return map;
    }
    
    private static String escape( final String value )
    {
		String replacement;
		replacement = value.replace( "%", "%25" );
		replacement = replacement.replace( "|", "%a6" );
		replacement = replacement.replace( "=", "%3d" );
		replacement = replacement.replace( "\n", "%0a");
		return replacement;
	}
    
	/**
	 * Predicts the UTF-8 byte length of the escaped value: 3 per escaped character, 1 per ASCII
	 * character, 2 up to U+07FF and per surrogate, 3 otherwise. It throws BuildException if the
	 * prediction differs from escape() encoded in UTF-8. Example: "é=" gives 2 + 3 = 5.
	 */
	private static int escapedLength( final String value )
	{
		int length = 0;
		for( int i = 0, lastIndex = value.length(); i < lastIndex; ++i )
		{
		    final char c = value.charAt( i );
		    if( c == '%' || c == '|' || c == '=' || c == '\n' )
		    	length += 3;
		    else if( c <= 127 )
		    	length += 1;
		    else if( c <= 0x7ff || Character.isSurrogate( c ) )
		    	length += 2;
		    else
		    	length += 3;
		}
		int check;
		// The prediction is checked against the real UTF-8 encoding of escape(value), and any
		// difference is thrown as BuildException.
		if( ( check = escape( value ).getBytes( StandardCharsets.UTF_8 ).length ) != length )
			throw new BuildException( new StringBuilder( Integer.toString( check ) ).append( " != " ).append( Integer.toString( length ) ).toString() );
		return length;
	}
	
	/**
	 * Mirrors serialize with a one-character separator, adding 1 per separator and 1 per '='. For
	 * {a=b, c=%} it gives 3 + 1 + 5 = 9, the length of "a=b|c=%25".
	 */
	public final int serializedLength()
	{
		int len = 0;
		boolean first = true;
		
		final Iterator i = this.entrySet().iterator();
		while( i.hasNext() )
		{
			final Map.Entry me = (Map.Entry)i.next();
	
			if( !first )
				++len;
			else
				first = false;
	
			if( me.getKey() != null && me.getValue() != null )
			{
				len += escapedLength( (String)me.getKey() );
	
				++len; // '='
				
				len += escapedLength( (String)me.getValue() );
			}
			else
				Logger2.getInstance().warn( new StringBuilder( "Invalid keyval pair: key=" ).append( (String)me.getKey() ).append( ", value=" ).append( (String)me.getValue() ).toString() );
			
		}
		
		return len;	
	}
    
}
