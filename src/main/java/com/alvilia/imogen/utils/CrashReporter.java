/*
 * Builds and mails error reports. reportError turns a throwable into a subject and a stack trace
 * when the global option allows it, and sendReport assembles a body with the host name, program
 * and Java versions, operating system and every user setting before passing it to Mailer.
 */
package com.alvilia.imogen.utils;

import com.alvilia.imogen.BuildInfo;
import com.alvilia.imogen.GlobalOptions;
import com.alvilia.imogen.Logger2;
import com.alvilia.imogen.Settings2;
import com.alvilia.imogen.discovery.Network;
import com.alvilia.util.Formats;

import java.io.File;
import java.util.Iterator;

public final class CrashReporter
{
	public static void reportError(final Throwable throwable, final File attachment)
	{
		// Nothing is sent unless the user has enabled emailed bug reports; the public sendReport
		// does not check this option.
		if (GlobalOptions.getInstance().isEmailBugReports())
		{
			Logger2.getInstance().log("Sending automatic error report to crash-reports@mail.example.");

			String message = throwable.getMessage();
			// Some exceptions carry no message, so their toString text becomes the subject
			// instead.
			if (message == null)
				message = throwable.toString();

			sendReport(message, Formats.stackTraceToString(throwable), attachment);
		}
	}

	public static void sendReport(final String message, final String errorReport)
	{
		sendReport(message, errorReport, null);
	}

	private static void sendReport(final String message, final String errorReport, final File attachment)
	{
		final StringBuilder builder = new StringBuilder();
		builder.append("Crash report from " + Network.getLocalAddress().getHostName() + ":\n\n");
		builder.append(errorReport);

		builder.append("\n\n");
		builder.append("Imogen Version: " + BuildInfo.VERSION + "\n");
		builder.append("Java Version: " + System.getProperty("java.version") + ", " + System.getProperty("java.vendor") + "\n");
		builder.append("Operating System: " + System.getProperty("os.name") + "\n\n");

		builder.append("User Settings\n");
		builder.append("-------------\n");
		// A fresh Settings2 is read here, and each of its keys is written as one key=value line.
		final Settings2 settings2 = new Settings2();
		for (final Iterator iter = settings2.getKeys(); iter.hasNext();)
		{
			final Object key = iter.next();
			builder.append(key + "=" + settings2.getValue(key) + "\n");
		}

		Mailer.sendMail("crash-reports@mail.example", "Imogen Bug Report: " + message, builder.toString(), attachment);
	}
}
