/*
 * Returns the number in the first percentage found in text, such as 42.5 from "done 42.5 %", or -1
 * when there is none.
 */
package com.alvilia.imogen.utils.text;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PercentParser {
    private Pattern percentPattern = Pattern.compile("\\d{1,3}\\.?\\d{0,7}\\s*%");
    private Pattern numberPattern = Pattern.compile("\\d{1,3}\\.?\\d{0,7}");
    
    public final float parsePercent(CharSequence text)
    {
        Matcher matcher = percentPattern.matcher(text);
        if (matcher.find())
        {
            String found = matcher.group();
            // Runs a second match on the found text to drop the spaces and the % sign before
            // parsing.
            matcher = numberPattern.matcher(found);
            matcher.find();
            return Float.parseFloat(matcher.group());
        }
        return -1;
    }
}
