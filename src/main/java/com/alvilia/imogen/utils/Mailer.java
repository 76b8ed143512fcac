/*
 * Sends a plain-text mail with an optional file attachment through JavaMail. The SMTP host is read
 * from GlobalOptions once, in the static block, so later changes to that option do not reach the
 * session. sendMail builds the sender address, assembles a multipart message and sends it. A
 * MessagingException is printed and is not passed to the caller.
 */
package com.alvilia.imogen.utils;

import com.alvilia.imogen.GlobalOptions;
import com.alvilia.imogen.discovery.Network;

import java.io.File;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;

public final class Mailer 
{
	
	public static void sendMail( final String toAddress, final String subject, final String msg, final File attachment )
	{		
		try
		{		
			String fromAddressString = GlobalOptions.getInstance().getEmailAddress();
			// An address without '@' counts as unset: the sender becomes user.name@host, so user
			// "build" on host "node1" sends as "build@node1".
			if( fromAddressString == null || !fromAddressString.contains( "@" ) )
			{
				final String userName = System.getProperty( "user.name" );
				final String hostName = Network.getLocalAddress().getHostName();
				// String.valueOf turns a missing user.name into the text "null".
				fromAddressString = new StringBuilder( String.valueOf( userName ) ).append( "@" ).append( hostName ).toString();
			}
			final javax.mail.internet.InternetAddress fromAddress = new javax.mail.internet.InternetAddress( fromAddressString );
			final javax.mail.internet.InternetAddress[] toAddresses = { new javax.mail.internet.InternetAddress( toAddress ) };
			
			final Message message = new javax.mail.internet.MimeMessage( mailSession );
			// The body is always a multipart, even with no attachment, and the text is its first
			// part.
			final Multipart multPart = new javax.mail.internet.MimeMultipart();
			final javax.mail.internet.MimeBodyPart messageBodyPart = new javax.mail.internet.MimeBodyPart();
			messageBodyPart.setText( msg );
			multPart.addBodyPart( messageBodyPart );
			
			if( attachment != null )
			{
				final javax.mail.internet.MimeBodyPart attachmentBodyPart = new javax.mail.internet.MimeBodyPart();
				final javax.activation.FileDataSource source = new javax.activation.FileDataSource( attachment );
				attachmentBodyPart.setDataHandler( new javax.activation.DataHandler( source ) );
				// The attachment is named by the file's own name, without its directory.
				attachmentBodyPart.setFileName( attachment.getName() );
				multPart.addBodyPart( attachmentBodyPart );
			}
			
			message.setRecipients( Message.RecipientType.TO, toAddresses );
			message.setFrom( fromAddress );
			message.setSubject( subject );
			message.setContent( multPart );
			
			Transport.send( message );
		}
		catch( MessagingException e )
		{ e.printStackTrace(); }
	}
	
	
// Internals	
	private static final Session mailSession;	
	/**
	 * Runs on first use of Mailer, so GlobalOptions must already hold the SMTP host.
	 * Session.getDefaultInstance returns the JVM-wide default session, and if one already exists
	 * its original properties stay in effect.
	 */
	static
	{
		final Properties properties = new Properties();
		properties.put( "mail.smtp.host", GlobalOptions.getInstance().getSmtp() );
		mailSession = Session.getDefaultInstance( properties, null );
	}
	
}
