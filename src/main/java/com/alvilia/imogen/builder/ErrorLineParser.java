package com.alvilia.imogen.builder;

final class ErrorLineParser extends ErrorLineFormatter
{
    private static String[] pattern = { "error", "Error", "ERROR", "warning", "Warning", "WARNING", "note",
            "In file included", "see reference", "instantiated from" };

    @Override
    public final String format(String line, String token, int type)
    {
        boolean matches = false;
        for (int i = 0; i < pattern.length; i++)
        {
            if (line.startsWith(pattern[i]))
            {
                matches = true;
                break;
            }
        }
        // Lines that start with none of these case-sensitive prefixes, including indented ones,
        // are passed on marked as errors.
        if (!matches)
        {
            line = "error: " + line;
        }
        return super.format(line, token, type);
    }
}
