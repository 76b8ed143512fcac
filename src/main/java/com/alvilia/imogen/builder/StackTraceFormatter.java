/*
 * Formats a line as "a\b.c(12) : msg", using backslash paths.
 */
package com.alvilia.imogen.builder;

class StackTraceFormatter extends OutputFormatter {
    @Override
    public String format(String line, String path, int line_number) {
        return path.replace('/', '\\') + "(" + line_number + ") : " + line;
    }
}
