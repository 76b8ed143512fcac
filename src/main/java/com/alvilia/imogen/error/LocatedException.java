/*
 * Exception whose message can carry a source file and line. The file-and-line constructors build
 * the text through MessageFormatter before it reaches Exception, and the XmlElement ones take the
 * location from the element.
 */
package com.alvilia.imogen.error;

import com.alvilia.imogen.builder.MessageFormatter;

public class LocatedException extends Exception {
  public LocatedException(String msg) {
    super(msg);
  }

  public LocatedException(String msg, String file, int lineNo) {
    this(MessageFormatter.getCurrentFormatter().format(msg, file, lineNo));
  }

  public LocatedException(String msg, XmlElement element) {
    this(msg, element.getFile(), element.getLine());
  }

  public LocatedException(Throwable t, String info) {
    // When the cause has no message, toString is used instead, so the cause's class still appears;
    // info goes on a new line after it.
    this((t.getMessage() == null ? t.toString() : t.getMessage()) + "\n" + info);
  }

  public LocatedException(Throwable t, String file, int lineNo) {
    this(t, MessageFormatter.getFormatter().format("... referenced from here", file, lineNo));
  }

  public LocatedException(Exception e, XmlElement element) {
    this(e, element.getPath(), element.getLine());
  }
}
