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
	
	/**
	 * The sender is the configured address, or user.name@local-host-name when that address is
	 * unset or lacks '@'. The text and the optional attachment, which keeps its file name, go in
	 * one multipart message. Failures are only printed.
	 */
	public static void sendMail( final String toAddress, final String subject, final String msg, final File attachment )
	{		
		try
		{		
			String fromAddressString = GlobalOptions.getInstance().getEmailAddress();
			if( fromAddressString == null || !fromAddressString.contains( "@" ) )
			{
				final String userName = System.getProperty( "user.name" );
				final String hostName = Network.getLocalAddress().getHostName();
				fromAddressString = new StringBuilder( String.valueOf( userName ) ).append( "@" ).append( hostName ).toString();
			}
			final javax.mail.a.i fromAddress = new javax.mail.a.i( fromAddressString );
			final javax.mail.a.i[] toAddresses = { new javax.mail.a.i( toAddress ) };
			
			final Message message = new javax.mail.a.x( mailSession );
			final Multipart multPart = new javax.mail.a.d();
			final javax.mail.a.u messageBodyPart = new javax.mail.a.u();
			messageBodyPart.b( msg );
			multPart.addBodyPart( messageBodyPart );
			
			if( attachment != null )
			{
				final javax.mail.a.u attachmentBodyPart = new javax.mail.a.u();
				final javax.a.w source = new javax.a.w( attachment );
				attachmentBodyPart.a( new javax.a.a( source ) );
				attachmentBodyPart.a( attachment.getName() );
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
	 * The SMTP host is read once, at class load. Session.getDefaultInstance shares one session
	 * across the JVM, and a session that already exists keeps its first properties.
	 */
	static
	{
		final Properties properties = new Properties();
		properties.put( "mail.smtp.host", GlobalOptions.getInstance().getSmtp() );
		mailSession = Session.getDefaultInstance( properties, null );
	}
	
}
