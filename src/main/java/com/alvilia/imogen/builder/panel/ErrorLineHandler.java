/*
 * Line handler that parses each output line into a BuildError where it can and adds the result to
 * a shared list. Lines that do not parse are added as raw strings.
 */
package com.alvilia.imogen.builder.panel;

import com.alvilia.imogen.builder.BuildError;
import com.alvilia.imogen.builder.BuildManager;
import com.alvilia.imogen.builder.LineHandler;
import com.alvilia.imogen.scanners.ErrorScanner;
import com.alvilia.imogen.scanners.GNUErrors;
import com.alvilia.imogen.scanners.MSErrors;

import java.util.List;

final class ErrorLineHandler implements LineHandler
{
    private final BuildManager config;
    private final List lines;

    ErrorLineHandler(FailedCommandNode node, BuildManager config, List lines)
    {
        this.config = config;
        this.lines = lines;
    }

    /* (non-Javadoc)
     * @see com.alvilia.imogen.builder.LineHandler#handleLine(java.lang.String)
     */
    public final void handleLine(String line)
    {
        // The scanner is chosen again for each line: the MS scanner when isMsErrors is set, the
        // GNU scanner otherwise.
        ErrorScanner scanner = config.getOptions().isMsErrors() ? MSErrors.instance() : GNUErrors.instance();
        BuildError error = scanner.scan(line);
        // A null scan result means the line did not match, so the original string is kept; the
        // list ends up mixing BuildError and String entries.
        if (error != null)
        {
            lines.add(error);
        }
        else
        {
            lines.add(line);
        }
    }
}
