/*
 * Collects job output buffers during a build and later writes them out as one XML report file.
 * collectMessage is called for each job result and keeps the buffers worth reporting, in arrival
 * order. writeReport then wraps every kept line in build, target and task elements and writes the
 * list to the output path given at construction.
 */
package com.alvilia.imogen.builder.report;

import com.alvilia.collect.AddressUtils;
import com.alvilia.collect.StringList;
import com.alvilia.imogen.TtyMode;
import com.alvilia.imogen.builder.builtin.TtyBuffer;
import com.alvilia.imogen.builder.jobs.Job;
import com.alvilia.imogen.builder.slaves.Worker;
import com.alvilia.imogen.utils.XmlSupport;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public final class ReportBuilder {
  /**
   * Holds TtyBuffer objects in the order collectMessage added them; writeReport reads them but
   * never clears the list.
   */
  private List messages;
  private String outputPath;
  /**
   * Taken at construction, so every report time covers the span from then until writeReport.
   */
  private long startTime;

  public ReportBuilder(String outputPath) {
    this.outputPath = outputPath;
    this.messages = new LinkedList();
    this.startTime = System.currentTimeMillis();
  }

  public final void writeReport(String error, String target) {
    StringList report;
    // One elapsed value is reused for all three time attributes, so build, target and task always
    // show the same duration.
    long elapsed = System.currentTimeMillis() - startTime;
    (report = new StringList()).add("<?xml version=\"1.0\" ?>");
    String errorTag = "";
    // With a null error the build element gets no error attribute at all, because errorTag stays
    // empty.
    if(error != null)
      errorTag = "error=\"" + XmlSupport.escapeXml(error) + "\"";
    report.add("<build " + errorTag + " time=\"" + AddressUtils.formatTime(elapsed) + "\">");
    // String.valueOf lets a null target through as the text "null" instead of failing in
    // escapeXml.
    report.add("<target name=\"" + XmlSupport.escapeXml(String.valueOf(target)) + "\" time=\"" + AddressUtils.formatTime(elapsed) + "\">");
    report.add("<task location=\"ignored\" name=\"imogen\" time=\"" + AddressUtils.formatTime(elapsed) + "\">");

    TtyBuffer message;
    String priority;
    // The loop body picks the buffer and its priority first, then the update clause passes every
    // line of that buffer through a new MessageReporter. Failed buffers become "error" messages
    // and all others become "warn".
    for(Iterator iterator = messages.iterator(); iterator.hasNext(); message.forEachLine(new MessageReporter(this, report, priority)))
      priority = (message = (TtyBuffer)iterator.next()).failed() ? "error" : "warn";

    report.add("</task>");
    report.add("</target>");
    report.add("</build>");

    // A write failure is only printed, so a build never fails because its report could not be
    // saved.
    try {
      report.writeToFile(outputPath);
    } catch(IOException e) {
      e.printStackTrace();
    }
  }

  public final void collectMessage(Worker worker, Job job, TtyBuffer message) {
    // Empty buffers are always dropped. Successful output is dropped when the job's report level
    // is Suppress. Failed output is always kept.
    if(message.isEmpty() || !message.failed() && job.getReportLevel() == TtyMode.Suppress)
      return;

    // A header buffer with the same error code goes in just ahead of the failed output, naming the
    // job label and the lock the job holds for this worker, e.g. "compile on node1:".
    if(message.failed())
      messages.add(new TtyBuffer(message.getErrorCode(), job.getLabel() + " on " + job.getLockName(worker) + ":"));

    messages.add(message);
  }
}
