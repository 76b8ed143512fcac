/*
 * Process-wide singleton that collects build timings per category and prints them with the
 * transfer counters. recordTask and recordTime add a job's nanoseconds, converted to milliseconds,
 * to its category's count and total. printReport lists the categories alphabetically after the
 * overall time since creation. Both are synchronized on the instance.
 */
package com.alvilia.imogen.builder;

import com.alvilia.imogen.TextReceiver;
import com.alvilia.imogen.builder.job2.BuildJob;
import com.alvilia.imogen.builder.socket.TransferCounters;
import com.alvilia.util.Formats;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

public final class BuildStatistics2
{
    /**
     * Created eagerly when the class loads, which also resets the transfer counters and starts the
     * overall clock.
     */
    private static BuildStatistics2 INSTANCE = new BuildStatistics2();

    public static BuildStatistics2 getInstance()
    {
        return BuildStatistics2.INSTANCE;
    }

    private long startMillis;
    private Map timings = new HashMap();

    private BuildStatistics2()
    {
        // nanoTime is monotonic, so changes to the wall clock do not affect the elapsed time; only
        // differences between readings mean anything.
        startMillis = System.nanoTime() / 1000000L;

        TransferCounters.resetCounters();
    }

    public final synchronized void printReport(PrintStream out)
    {
        TextReceiver formatter = new PrintStreamLogger(this, out);

        long elapsedMillis = (System.nanoTime() / 1000000L) - startMillis;

        formatter.onText("Time taken: " + Formats.formatElapsed(elapsedMillis));

        for (Iterator i = new TreeSet(timings.keySet()).iterator(); i.hasNext();)
        {
            String key = (String)i.next();

            SizeTime entry = (SizeTime)timings.get(key);

            // Categories whose millisecond total is still zero are skipped. With several jobs the
            // average uses integer division, e.g. 3000 ms over 4 jobs prints 750 ms per job.
            if (entry.timestamp > 0L)
            {
                if (entry.count == 1)
                {
                    formatter.onText("\t" + key + ": " + Formats.formatElapsed(entry.timestamp));
                }
                else
                {
                    formatter.onText("\t" + key + ": " + Formats.formatElapsed(entry.timestamp) + " for " + entry.count + " jobs" + ", "
                                         + Formats.formatElapsed(entry.timestamp / entry.count) + "/job");
                }
            }
        }

        formatter.onText("\tFiles: Sent " + TransferCounters.filesSent + ", Received " + TransferCounters.filesQueued);
        formatter.onText("\tData: Sent " + Formats.formatSignedBytes(TransferCounters.bytesSent.get()) + ", Received "
                             + Formats.formatSignedBytes(TransferCounters.bytesQueued.get()));
    }

    public final synchronized void recordTask(BuildJob task, long nanos)
    {
        recordTime(task.getDescription(), nanos);
    }

    public final synchronized void recordTime(String category, long nanos)
    {
        SizeTime entry = (SizeTime)timings.get(category);

        if (entry == null)
        {
            entry = new SizeTime();
            timings.put(category, entry);
        }

        entry.count++;
        // Each call truncates to whole milliseconds before adding, so a 1.9 ms job adds 1, and
        // sub-millisecond jobs add nothing while still raising the count.
        entry.timestamp += nanos / 1000000L;
    }
}
