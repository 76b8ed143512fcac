package com.alvilia.imogen.builder;

/**
 * The default (non-MS) line format, as gcc and most Unix tools write it: "path:line: message"
 * with forward slashes in the path.
 */
class DefaultLineFormatter extends MessageFormatter
{
    @Override
    public String format(String message, String file, int line)
    {
        // Example: file a\b.c, line 12, message m gives a/b.c:12: m.
        String path = file.replace('\\', '/');
        return path + ":" + line + ": " + message;
    }
}
