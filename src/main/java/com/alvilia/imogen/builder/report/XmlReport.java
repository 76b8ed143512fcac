/*
 * Collects command results during a build and writes them as one XML file when writeReport is
 * called. addResult filters each result and, for a failure, queues a header entry before it.
 * writeReport wraps every queued entry's lines in nested build, target and task elements, emitting
 * them through XmlMessageListener with error or warn priority. All times are measured from
 * construction.
 */
package com.alvilia.imogen.builder.report;

import com.alvilia.imogen.TtyMode;
import com.alvilia.imogen.builder.command.CommandResult;
import com.alvilia.imogen.builder.job2.BuildJob;
import com.alvilia.imogen.builder.remote.BuildInfo;
import com.alvilia.imogen.utils.XmlUtil;
import com.alvilia.util.Formats;
import com.alvilia.util.XmlLineList;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public final class XmlReport
{
	private List entries;
	private String outputPath;
	private long startTime;

	public XmlReport( String outputPath )
	{
		this.outputPath = outputPath;
		this.entries = new LinkedList();
		this.startTime = System.currentTimeMillis();
	}

	public final void writeReport( CommandResult result, String targetName )
	{
		// The same elapsed value fills all three time attributes.
		long elapsedTime = System.currentTimeMillis() - startTime;
		XmlLineList output = new XmlLineList();

		output.add( "<?xml version=\"1.0\" ?>" );

		String error = "";
		// With a null result no error attribute is written, leaving only the time attribute on the
		// build element.
		if ( result != null )
		{
			error = "error=\"" + XmlUtil.escapeXml( result.getOutput() ) + "\"";
		}
		output.add( "<build " + error + " time=\"" + Formats.longDuration( elapsedTime ) + "\">" );
		output.add( "<target name=\"" + XmlUtil.escapeXml( targetName ) + "\" time=\"" + Formats.longDuration( elapsedTime ) + "\">" );
		output.add( "<task location=\"ignored\" name=\"imogen\" time=\"" + Formats.longDuration( elapsedTime ) + "\">" );

		for ( Iterator i = entries.iterator(); i.hasNext(); )
		{
			CommandResult entry = (CommandResult) i.next();

			// Each entry's own failed() sets the priority for all of its lines.
			String priority = entry.failed() ? "error" : "warn";
			entry.forEachLine( new XmlMessageListener( this, output, priority ) );
		}

		output.add( "</task>" );
		output.add( "</target>" );
		output.add( "</build>" );

		try
		{
			output.writeToFile( outputPath );
		}
		catch ( IOException e )
		{
			// A write failure is printed only; the caller gets no signal.
			e.printStackTrace();
		}
	}

	public final void addResult( BuildInfo info, BuildJob job, CommandResult result )
	{
		// Results with no output are dropped, and so are successful results from jobs whose output
		// mode is Suppress; failed results are kept whatever the mode.
		if (result.isOutputEmpty()
		||  !result.failed() && (job.getOutputMode() == TtyMode.Suppress))
			return;

		// A header entry such as "compile on host1:" goes before the failing result and carries
		// the same return code.
		if (result.failed())
			entries.add( new CommandResult( result.getReturnCode(), job.getName() + " on " + job.describeTarget(info) + ":" ) );
		entries.add( result );
	}
}
