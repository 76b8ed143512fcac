/*
 * Names a database file used by a tool. construct records only the raw path and the name, which
 * defaults to "db". The cloning constructor resolves both through the parser and registers the
 * files with the project, and select then picks one of those files for a worker. A path holding
 * %(IMOGEN_WORKER_HASH % N) yields N files; any other path yields one.
 */
package com.alvilia.imogen;

import com.alvilia.imogen.builder.BuildManager;
import com.alvilia.imogen.builder.remote.BuildInfo;
import com.alvilia.imogen.error.LocatedException;
import com.alvilia.imogen.error.XmlElement;
import com.alvilia.imogen.xml.DocumentParser;
import com.alvilia.imogen.error.BuildException;

import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DatabaseSpec extends TargetTypedItem implements Constructible,Browsable {

	private String name;
	private String databasePath;
	private int workerCount;
	
	private BuildFile[] databases;
	
	/**
	 * Group 2 captures N in a placeholder such as %(IMOGEN_WORKER_HASH % 3), with spaces allowed
	 * around the parts.
	 */
	private static Pattern workerHashPattern = Pattern.compile( "(\\%\\(IMOGEN_WORKER_HASH\\s*\\%\\s*(\\d+)\\s*\\))" );
	
	public DatabaseSpec() {
		super();
	}


	public DatabaseSpec( DocumentParser proc, DatabaseSpec toClone ) throws LocatedException {
		super();
		
		this.databasePath = proc.resolveValue( "job", toClone.databasePath );
		this.name = proc.resolveValue( "job", toClone.name );
		
		try {
			Matcher workerHashMatcher = workerHashPattern.matcher(databasePath);
			if( workerHashMatcher.find() ) {
				workerCount = Integer.parseInt( workerHashMatcher.group(2) );
				databases = new BuildFile[workerCount];
				for( int i=0; i<workerCount; i++ ) {
					// replaceFirst puts i in place of the first placeholder only, so
					// "db%(IMOGEN_WORKER_HASH % 3).bin" gives db0.bin, db1.bin and db2.bin.
					String filename = workerHashMatcher.replaceFirst( Integer.toString(i) );
					databases[i] = proc.getProject().addResource( proc.getBasePath(), filename );
				}

			} else {
				workerCount = 1;
				databases = new BuildFile[1];
				databases[0] = proc.getProject().addResource( proc.getBasePath(), databasePath );
			}
			
		} catch( BuildException e ) {
			throw new LocatedException(e,sourceFilename,sourceLine);
		}
	}
	

	public DatabaseSpec( String name, String databasePath ) {
		super();
		
		this.name = name;
		this.databasePath = databasePath;
	}
	
	
	public final BuildFile select( BuildInfo slave ) {
		// Masking the sign bit keeps the index non-negative, so a hash of 10 with three files
		// picks index 1; only the cloning constructor fills databases.
		return databases[(slave.hashCode()&Integer.MAX_VALUE) % workerCount];
	}

	
	public final String getName() {
		return name;
	}
	
	
	@Override
	public void browse( BuildManager session, Collection children ) {
		super.browse( session, children );
		
		children.add( "Name: %(" + name + ")" );		
		children.add( "Database File: " + databasePath );
		children.add( "Modulous: " + workerCount );

		for( int i=0; i<databases.length; i++ ) {
			children.add( databases[i] );
		}
	}

	
	@Override
	public String toString() {
		return name;
	}


	public final BuildFile[] getDatabases() {
		return databases;
	}


	public void construct( DocumentParser proc, Object tool, XmlElement e ) {
		this.databasePath = e.getText();
		this.name = e.getAttribute( "name", "db" );
	}
}
