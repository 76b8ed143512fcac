/*
 * Turns a user pattern into a case-insensitive Pattern: the text is used as a regex when isRegex
 * is set, and otherwise read as a glob anchored at both ends.
 */
package com.alvilia.imogen.utils.text;

import java.util.regex.Pattern;

public final class GlobCompiler
{
	public static Pattern compileGlob(String glob, boolean isRegex)
	{
		if (isRegex)
		{
			return Pattern.compile(glob, Pattern.CASE_INSENSITIVE);
		}
		
        StringBuilder newPattern = new StringBuilder(glob.length());
        newPattern.append("^");
        for (int i = 0; i < glob.length(); i++) {
            final char c = glob.charAt(i);
            switch (c)
            {
            // These characters are escaped so they match literally: "a.b" becomes "^a\.b$".
            case '|':
            case '(':
            case ')':
            case '{':
            case '}':
            case '$':
            case '_':
            case '+':
            case '^':
            case '.':
            case '\\':
                newPattern.append('\\');
                newPattern.append(c);
                break;
            // Both * and ? become (.*), so ? also matches any run of characters, including none:
            // "f?o" matches "fxyzo" and "fo".
            case '*':
            case '?':
                newPattern.append("(.*)");
                break;
            default:
                newPattern.append(c);
            }
        }
        newPattern.append("$");
        return Pattern.compile(newPattern.toString(), Pattern.CASE_INSENSITIVE);
	}
}
