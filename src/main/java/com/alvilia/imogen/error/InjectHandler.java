/*
 * Handles an inject element by running each step it lists through one shared command runner and
 * stopping at the first nonzero exit code. Output lines from the steps are collected in a buffer
 * through a log listener. The buffer is echoed to standard output when the tty mode allows it.
 * Then either the failure is raised, or the named file is parsed into the element that encloses
 * the inject.
 */
package com.alvilia.imogen.error;

import com.alvilia.imogen.Logger2;
import com.alvilia.imogen.StepList;
import com.alvilia.imogen.Tool;
import com.alvilia.imogen.TtyMode;
import com.alvilia.imogen.builder.builtin.CommandRunner;
import com.alvilia.imogen.builder.builtin.TtyBuffer;
import com.alvilia.imogen.env.Environment;
import com.alvilia.imogen.xml.DocumentParser;

import java.util.Iterator;

import org.xmlpull.v1.XmlPullParserException;

public final class InjectHandler extends ElementHandler {

    private CommandRunner injector = new CommandRunner("Injector");

    @Override
    final boolean handle(DocumentParser processor, XmlElement element)
    throws LocatedException {
        String filename = processor.resolvePath(element.getRequiredAttribute("filename"));
        Logger2.getInstance().forward("Injecting " + filename);
        TtyMode mode = TtyMode.parse(element.getAttribute("tty-mode", ""));
        // Verbose logging overrides whatever tty-mode the element gives.
        if (Logger2.getInstance().isVerbose()) {
            mode = TtyMode.Normal;
        }

        StepList sl = (StepList) processor.createElement(StepList.class, this, element);
        TtyBuffer tty = new TtyBuffer();
        LogListener listener = new LogListener(this, tty);

        StepList toolList = new StepList(processor, sl);
        Environment environment = new Environment(processor.getProject(), processor.getBasePath());
        // code keeps the last exit status; it stays 0 for an empty step list, so that case goes
        // straight to the include.
        int code = 0;
        Tool failed = null;
        for (Iterator it = toolList.iterator(); it.hasNext();) {
            Tool tool = (Tool) it.next();
            code = injector.run(environment, tool,
                                Logger2.getInstance().getOptions().isMsErrors(),
                                30000L, listener);
            if (code != 0) {
                failed = tool;
                break;
            }
        }
        tty.flush();

        // Output is shown only when something was captured and the mode accepts this outcome;
        // Report mode prints it without the heading line.
        if (!tty.isEmpty() && mode.shouldDisplay(code != 0)) {
            if (mode != TtyMode.Report) {
                System.out.println("Injecting " + filename + ":");
            }
            tty.printTo(System.out);
        }

        if (code != 0) {
            throw new LocatedException("The inject command '" + failed +
                                       "' returned error code " + code);
        } else {
            try {
                XmlElement enclos = processor.findEnclosingElement();
                processor.includeFile(processor.getElements().top(), enclos, filename);
            } catch (XmlPullParserException e) {
                throw new LocatedException(e.toString(), element);
            }
            // The included content is already placed, so the inject element itself is consumed.
            return true;
        }
    }

}
