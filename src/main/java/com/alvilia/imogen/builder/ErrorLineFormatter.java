package com.alvilia.imogen.builder;

class ErrorLineFormatter extends MessageFormatter
{
    // Produces "path(line) : message" with backslash path separators
    @Override
    public String format(String message, String file, int line)
    {
        // Example: file a/b.c, line 12, message m gives a\b.c(12) : m.
        String path = file.replace('/', '\\');
        return path + "(" + line + ") : " + message;
    }
}
