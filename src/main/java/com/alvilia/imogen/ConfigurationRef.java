package com.alvilia.imogen;

import com.alvilia.imogen.error.LocatedException;
import com.alvilia.imogen.error.XmlElement;
import com.alvilia.imogen.xml.DocumentParser;
import com.alvilia.imogen.error.BuildRuleException;

/**
 * Loads another configuration into the current project
 */
public class ConfigurationRef implements Constructible {

	private Project configuration;
	
	public final Project getConfiguration() {
		return this.configuration;
	}
	
	@Override
	public String toString() {
		return this.configuration.toString();
	}

	/**
	 * projectData must be a Target. The path is resolved through proc. A BuildRuleException becomes a
	 * LocatedException carrying only its message.
	 */
	public void construct( DocumentParser proc, Object projectData, XmlElement elem ) throws LocatedException {
		Target target = (Target)projectData;

		String filename = proc.resolveFile( elem.getText() );

		try {
			configuration = proc.getProject().parseProject( filename, proc.getConfigName(), target, false );
		} catch( BuildRuleException e ) {
			throw new LocatedException(e.getMessage());
		}
		
		elem.getAttribute( "configuration", "" );
	}

}
