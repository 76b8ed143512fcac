/*
 * Turns log calls into report lines: each logged string is XML-escaped and wrapped in a message
 * element carrying a fixed priority, then appended to a line list supplied by ReportBuilder.
 */
package com.alvilia.imogen.builder.report;

import com.alvilia.collect.StringList;
import com.alvilia.imogen.builder.Logger2;
import com.alvilia.imogen.utils.XmlSupport;

final class MessageReporter implements Logger2 {
  private final StringList lines;
  private final String priority;

  MessageReporter(ReportBuilder reportBuilder, StringList lines, String priority) {
    this.lines = lines;
    this.priority = priority;
  }

  public final void log(String s) {
    lines.add("<message priority=\"" + priority + "\">" + XmlSupport.escapeXml(s) + "</message>");
  }
}
