/*
 * Emails error reports over SMTP through one JavaMail session made when the class loads.
 * reportWithAttachment builds a plain-text report of the throwable, version details and every user
 * option, and send turns it into a multipart message with an optional file attachment. Reports go
 * out only when the email bug reports option is on, and mail failures are printed rather than
 * thrown.
 */
package com.alvilia.imogen.utils;

import com.alvilia.util.Formats;
import com.alvilia.imogen.GlobalOptions;
import com.alvilia.imogen.BuildInfo;
import com.alvilia.imogen.Logger2;
import com.alvilia.imogen.UserOptions;
import com.alvilia.imogen.system.NetworkUtils;

import java.io.File;
import java.util.Iterator;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;

/**
 * Allows emailing bug reports over SMTP
 */
public final class BugReporter
{
	private static final Session session;

	/**
	 * The SMTP host is read once at class initialization, so later changes to that option don't
	 * reach this session; getDefaultInstance also returns an existing default session if one was
	 * made earlier in the process.
	 */
	static
	{
		Properties props = new Properties();
		props.put("mail.smtp.host", GlobalOptions.getInstance().getSmtp());

		session = Session.getDefaultInstance(props, null);
	}

	/**
	 * Sends an email containing a bug report to 'to', attaching the file if
	 * one is given
	 */
	public static void send(String to, String subject, String body, File file)
	{
		try
		{
			String from = GlobalOptions.getInstance().getEmailAddress();
			
			// With no configured address the sender is the login name at the local host name, e.g.
			// user.name "ops" on host "build1" gives "ops@build1".
			if (from == null)
			{
				String name = System.getProperty("user.name");
				String host = NetworkUtils.getLocalAddress().getHostName();
				from = name + '@' + host;
			}
			
			javax.mail.internet.InternetAddress fromAddress = new javax.mail.internet.InternetAddress(from);
			javax.mail.internet.InternetAddress[] toAddresses = new javax.mail.internet.InternetAddress[] { new javax.mail.internet.InternetAddress(to) };

			Message msg = new javax.mail.internet.MimeMessage(session);
			Multipart mp  = new javax.mail.internet.MimeMultipart();
			javax.mail.internet.MimeBodyPart bodyPart = new javax.mail.internet.MimeBodyPart();
			bodyPart.setText(body);
			mp.addBodyPart(bodyPart);
			
			// A null file sends only the text part; otherwise the file goes as a second part under
			// its own name.
			if (file != null)
			{
				javax.mail.internet.MimeBodyPart attachmentPart = new javax.mail.internet.MimeBodyPart();
				attachmentPart.setDataHandler(new javax.activation.DataHandler(new javax.activation.FileDataSource(file)));
				attachmentPart.setFileName(file.getName());
				
				mp.addBodyPart(attachmentPart);
			}
			
			msg.setRecipients(Message.RecipientType.TO, toAddresses);
			msg.setFrom(fromAddress);
			msg.setSubject(subject);
			msg.setContent(mp);

			Transport.send(msg);
		}
		catch (MessagingException ex)
		{
			// Only MessagingException is caught; it is printed and the caller sees nothing.
			ex.printStackTrace();
		}
	}

	/**
	 * Emails a report of an exception with no logs attached
	 */
	public static void report(Throwable th)
	{
		reportWithAttachment(th, null);
	}

	/**
	 * Emails a report of an exception with optional log file attached
	 */
	public static void reportWithAttachment(Throwable th, File report)
	{
		// When the option is off the method returns without building anything.
		if (GlobalOptions.getInstance().isEmailBugReports())
		{
			String to = "bug-reports@reports.example";
	
			Logger2.getInstance().print("Sending automatic error report to " + to + '.');
	
			StringBuilder sb = new StringBuilder();
			sb.append("Crash report from " + NetworkUtils.getLocalAddress().getHostName() + ":\n\n");
	
			sb.append(Formats.stackTraceToString(th));
			sb.append("\n\n");
			sb.append("Imogen Version: " + BuildInfo.VERSION + "\n");
			sb.append("Java Version: " + System.getProperty("java.version") + ", " + System.getProperty("java.vendor") + "\n\n");
			sb.append("User Settings\n");
			sb.append("-------------\n");
	
			// A fresh UserOptions is read, and each key is listed as key=value, one per line,
			// after the stack trace and version lines.
			UserOptions options = new UserOptions();
			
			for (Iterator iter = options.keys(); iter.hasNext();)
			{
				Object key = iter.next();
				Object value = options.get(key);
				
				sb.append(key + "=" + value + "\n");
			}
	
			String msg = th.getMessage();
	
			// A throwable without a message falls back to toString, which gives at least the class
			// name for the subject.
			if (msg == null)
			{
				msg = th.toString();
			}
	
			send(to, "Imogen Bug Report: " + msg, sb.toString(), report);
		}
	}
}
