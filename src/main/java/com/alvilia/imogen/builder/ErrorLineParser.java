/*
 * Makes sure every message passed to the parent formatter begins with a known diagnostic prefix,
 * putting "error: " in front when none of the listed prefixes starts it.
 */
package com.alvilia.imogen.builder;

final class ErrorLineParser extends ErrorLineFormatter
{
    private static String[] prefixes = { "error", "Error", "ERROR", "warning", "Warning", "WARNING", "note",
            "In file included", "see reference", "instantiated from" };

    @Override
    public final String format(String message, String file, int line)
    {
        boolean matches = false;
        for (int i = 0; i < prefixes.length; i++)
        {
            if (message.startsWith(prefixes[i]))
            {
                matches = true;
                break;
            }
        }
        if (!matches)
        {
            // For example "undefined symbol x" becomes "error: undefined symbol x".
            message = "error: " + message;
        }
        return super.format(message, file, line);
    }
}
