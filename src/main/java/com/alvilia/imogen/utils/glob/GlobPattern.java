package com.alvilia.imogen.utils.glob;

import java.util.regex.Pattern;

/**
 * convert a glob pattern into a case-insensitive regex, or compile it
 * directly when it already is a regex
 */
public final class GlobPattern
{
	public static Pattern compile(String glob, boolean regexAvailable)
	{
		// A regex is compiled exactly as given, still ignoring case.
		if(regexAvailable)
		{
			return Pattern.compile(glob, Pattern.CASE_INSENSITIVE);
		}
		
		// convert glob to java pattern
		StringBuilder b = new StringBuilder(glob.length());
			
		b.append("^");

		for(int i = 0; i < glob.length(); ++i)
		{
			char c = glob.charAt(i);

			switch(c)
			{
				// '[' and ']' stay unescaped, so "*.[ch]" keeps its character class, as in GlobCompiler.
				case '$':
				case '+':
				case '{':
				case '}':
				case '^':
				case '|':
				case '(':
				case ')':
				case '\\':
				case '.':
					b.append('\\');
					b.append(c);
					break;

				// '?' matches any run of characters, just like '*'. For example, "*.txt" becomes
				// "^(.*)\.txt$".
				case '?':
				case '*':
					b.append("(.*)");
					break;

				default:
					b.append(c);
					break;
			}
		}
			
		b.append("$");

		return Pattern.compile(b.toString(), Pattern.CASE_INSENSITIVE);
	}
}
