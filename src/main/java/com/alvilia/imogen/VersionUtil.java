/*
 * Compares version strings by turning each into an integer code; isVersionAtMost is true when the
 * first code does not exceed the second.
 */
package com.alvilia.imogen;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class VersionUtil
{
    private static final Pattern RC_PATTERN = Pattern.compile("^(\\d+)\\.(\\d+).(\\d+) rc (\\d+)$");
    private static final Pattern BETA_PATTERN = Pattern.compile("^(\\d+)\\.(\\d+).(\\d+) beta (\\d+)$");
    private static final Pattern LETTER_PATTERN = Pattern.compile("^(\\d+)\\.(\\d+).(\\d+)([a-z])$");
    private static final Pattern PLAIN_PATTERN = Pattern.compile("^(\\d+)\\.(\\d+).(\\d+)$");

    public static boolean isVersionAtMost(String ver, String check)
    {
        return versionCode(ver) <= versionCode(check);
    }

    /**
     * Example for 1.2.3: base 1020300; "1.2.3 rc 2" gives 1020252, "1.2.3 beta 1" gives 1020231,
     * "1.2.3b" gives 1020301. Anything matching no pattern, including the empty string, gives 0.
     */
    private static int versionCode(String strVer)
    {
        Matcher rcMatcher = RC_PATTERN.matcher(strVer);
        if (rcMatcher.find())
        {
            return baseVersionCode(rcMatcher) - 50 + Integer.parseInt(rcMatcher.group(4));
        }

        Matcher betaMatcher = BETA_PATTERN.matcher(strVer);
        if (betaMatcher.find())
        {
            return baseVersionCode(betaMatcher) - 70 + Integer.parseInt(betaMatcher.group(4));
        }

        Matcher letterMatcher = LETTER_PATTERN.matcher(strVer);
        if (letterMatcher.find())
        {
            return baseVersionCode(letterMatcher) + letterMatcher.group(4).charAt(0) - 'a';
        }

        Matcher plainMatcher = PLAIN_PATTERN.matcher(strVer);
        if (plainMatcher.find())
        {
            return baseVersionCode(plainMatcher);
        }

        return 0;
    }

    /**
     * Each part takes two decimal digits and the final *100 leaves room for rc, beta and letter
     * offsets: ((1*100+2)*100+3)*100 = 1020300.
     */
    private static int baseVersionCode(Matcher matcher)
    {
        return ((Integer.parseInt(matcher.group(1))*100 +
                Integer.parseInt(matcher.group(2)))*100 +
                Integer.parseInt(matcher.group(3)))*100;
    }
}
