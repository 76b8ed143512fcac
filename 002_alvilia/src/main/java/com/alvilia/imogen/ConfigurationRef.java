package com.alvilia.imogen;

import com.alvilia.imogen.error.LocatedException;
import com.alvilia.imogen.error.XmlElement;
import com.alvilia.imogen.error.XmlProcessor;
import com.alvilia.imogen.exceptions.BuildException;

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
	 * projectData must be a Target. The path is resolved through proc. A BuildException becomes a
	 * LocatedException carrying only its message.
	 */
	public void construct( XmlProcessor proc, Object projectData, XmlElement elem ) throws LocatedException {
		Target target = (Target)projectData;

		String filename = proc.resolvePath( elem.getText() );

		try {
			Workspace project = proc.getProject();
			
			configuration = project.loadTargets( filename, proc.getParentDir(), (Target)target );
		} catch( BuildException e ) {
			throw new LocatedException(e.getMessage());
		}
		
		elem.getAttribute( "configuration", "" );
	}

}
