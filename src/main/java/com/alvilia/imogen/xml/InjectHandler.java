/*
 * Registered on every parser by ParserRegistry, this handler builds a CommandList from the element
 * and runs each command through one CommandLauncher. It collects their output, prints it when the
 * tty mode calls for it, and on success merges the generated file's root children into the
 * element's parent through DocumentParser.includeFile.
 */
package com.alvilia.imogen.xml;

import com.alvilia.imogen.error.LocatedException;
import com.alvilia.imogen.error.XmlElement;
import com.alvilia.imogen.Command;
import com.alvilia.imogen.CommandList;
import com.alvilia.imogen.Logger2;
import com.alvilia.imogen.TtyMode;
import com.alvilia.imogen.builder.command.CommandLauncher;
import com.alvilia.imogen.builder.command.CommandResult;
import com.alvilia.imogen.exec.Workspace;

import java.util.Iterator;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Handles the <code>inject</code> element: runs the commands it contains
 * and then includes the file named by its <code>filename</code> attribute
 * in place of the element, as an <code>include</code> element would.
 */
public final class InjectHandler extends ElementHandler {
  /**
   * The registry creates one handler, so this launcher is shared by every parser it loads.
   */
  private CommandLauncher logger;

  public InjectHandler() {
    this.logger = new CommandLauncher("Injector");
  }

  @Override
  final boolean handle(
    DocumentParser parser,
    XmlElement element)
    throws LocatedException {
    // The filename attribute is required and is resolved relative to the document that contains
    // the element.
    String inputFileName = parser.evaluate(element.getRequiredAttribute("filename"));

    Logger2.getInstance().notifyListener("Injecting " + inputFileName);

    // Verbose logging forces Normal mode; otherwise the tty-mode attribute is parsed, with "" used
    // when it is absent.
    TtyMode mode = Logger2.getInstance().isVerbose() ? TtyMode.Normal : TtyMode.parseMode(element.getAttribute("tty-mode", ""));
    CommandList commandList = (CommandList) parser.createElement(CommandList.class, this, element);
    int exit;
    Command command;
    CommandResult result = new CommandResult();
    LineWriter writer = new LineWriter(this, mode, result);

    exit = 0;
    command = null;

    CommandList list = new CommandList(parser, commandList);
    Workspace shell = new Workspace(parser.getProject(), parser.getBasePath());

    // Commands run in order; a failing command marked ignore-fail has its exit code reset to 0,
    // while any other failure records the command and stops the loop.
    for (Iterator it = list.iterator(); it.hasNext();) {
      Command current = (Command) it.next();
      exit = this.logger.launch(shell, current, Logger2.getInstance().getOptions().isMsErrors(), 30000L, writer);

      if (exit == 0) {
        continue;
      }
      if (!current.isIgnoreFail()) {
        command = current;
        break;
      }
      exit = 0;
    }

    result.closeOutput();
    // Output is printed only when there is some and the mode shows it for this outcome, and Report
    // mode omits the header line; this happens before a failure is thrown.
    if (!result.isOutputEmpty() && mode.isVisible(exit != 0)) {
      if (mode != TtyMode.Report) {
        System.out.println("Injecting " + inputFileName + ":");
      }
      result.writeOutput(System.out);
    }

    if (exit != 0) {
      throw new LocatedException("The inject command '" + command + "' returned error code " + exit);
    }

    try {
      // Include the generated file in place of this element
      XmlElement nonParse = parser.nonParseAncestor();

      parser.includeFile(parser.getElementStack().top(), nonParse, inputFileName);
      return true;
    } catch (XmlPullParserException ex) {
      throw new LocatedException(ex.toString(), element);
    }
  }
}
