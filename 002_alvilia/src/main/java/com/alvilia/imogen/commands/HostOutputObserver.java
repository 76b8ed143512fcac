/*
 * Turns each text line that a remote worker publishes into an XML report sent through
 * Launch.report, tagged with the worker's host address. Lines with the launch marker become
 * started elements with the marker stripped, and all other lines become output elements.
 */
package com.alvilia.imogen.commands;

import com.alvilia.imogen.builder.slaves.RemoteWorker;
import com.alvilia.imogen.utils.XmlSupport;

import java.util.Observable;
import java.util.Observer;

final class HostOutputObserver implements Observer {
	private String host;
	private int prefixLength;
	
	HostOutputObserver(RemoteWorker worker) {
		host = worker.getPool().getAddress().getHostAddress();
		prefixLength = "[CP:LAUNCH] ".length();
	}
	
	public final void update(Observable o, Object date) {
		String line;
		
		// Notifications that are not strings are dropped.
		if (date != null && date instanceof String) {
			line = (String) date;
			
			if (line.startsWith("[CP:LAUNCH] ")) {
				Launch.report("<started host=\"" + host + "\">" + XmlSupport.escapeXml(line.substring(prefixLength)) + "</started>");
			} else {
				Launch.report("<output host=\"" + host + "\">" + XmlSupport.escapeXml((String) date) + "</output>");
			}
		}
	}
}
