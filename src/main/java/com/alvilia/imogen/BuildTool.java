/*
 * Describes a tool that jobs are dispatched to. construct fills it from an XML tool element. The
 * two cloning constructors make a per-job copy: its requirements, databases and command are
 * rebuilt through a DocumentParser, and the remaining settings are shared by reference. subdivide
 * sets the parser's subdivision variable and then clones, resolveFiles turns the requirement file
 * sets into BuildFiles, and describeDatabases lists the database file chosen for a worker.
 * compareTo orders tools by target-type hit count, most specific first.
 */
package com.alvilia.imogen;

import com.alvilia.collect.PathUtils;
import com.alvilia.util.XmlLineList;
import com.alvilia.imogen.builder.BuildManager;
import com.alvilia.imogen.builder.remote.BuildInfo;
import com.alvilia.imogen.error.LocatedException;
import com.alvilia.imogen.error.XmlElement;
import com.alvilia.imogen.xml.DocumentParser;
import com.alvilia.imogen.error.BuildRuleException;
import com.alvilia.imogen.error.TargetMissingException;
import com.alvilia.imogen.scanners.IDependencyGenerator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Description of a tool to which Imogen can dispatch jobs
 */
public class BuildTool extends TargetTypedItem implements Constructible,Browsable,Comparable {

	private String toolName;
	/**
	 * Holds FileSet2 entries; construct, setRequirements or cloning set it, and the other
	 * constructors leave it null.
	 */
	private List requirements;
	private List databases;
	private StepList command;

	private RemoteMode distribution;
	private ShellType relocation;
	private ShellType prelocation;
	private TtyMode ttyMode;
	private boolean cacheable;
	private boolean subdividable;
	/**
	 * Number of parts a subdividable tool is split into; it is read only when subdivide is true
	 * and otherwise stays 0.
	 */
	private int subdivisions;
	private ThreadMode threading;
	private boolean needsInput;
	/**
	 * Built only for subdividable tools and null otherwise, which is why addDefinition checks it.
	 */
	private StepList collate;
	private ToolPackage output;
	private IDependencyGenerator dependencyGenerator;
	/**
	 * Comes from parseDuration, so it is 0 when the timeout attribute is absent or blank.
	 */
	private long timeout;
	private int retries;
	/**
	 * Defaults to true, as construct does when the interruptible attribute is absent.
	 */
	private boolean interruptible = true;
	
	public BuildTool() {
		super();
		
		// Starts empty rather than null so cloning, browse and describeDatabases can iterate a
		// tool that declared no databases; the list is immutable, so setDatabases replaces it
		// instead of adding to it.
		databases = Collections.EMPTY_LIST;
		// None marks that no prelocation is set; browse then omits the line and getVersion returns
		// an empty string.
		prelocation = ShellType.None;
	}
	

	/**
	 * Converts a duration string to a long: a trailing d, h, m or s (in either case) gives a
	 * result in milliseconds, a bare number is returned unchanged, and a blank string gives 0.
	 */
	public static long parseDuration( String duration ) throws LocatedException {
		duration = duration.trim();
		if( duration.length() == 0 ) return 0;
		
		long multiply = 1;
		char m = Character.toLowerCase(duration.charAt(duration.length()-1));
		if( Character.isLetter(m) ) {
			switch( m ) {
				// Deliberate fall through
				case 'd': multiply *= 24;
				case 'h': multiply *= 60;
				case 'm': multiply *= 60;
				case 's':
					break;
				default:
					// Any other trailing letter, as in "5w", is rejected here; a non-numeric body
					// such as "xs" fails later in Integer.parseInt with NumberFormatException.
					throw new LocatedException( "Illegal time value, " + duration + " - last character should be d, h, m or s" );
			}
			duration = duration.substring( 0, duration.length()-1 );
			// Each case falls into the next, so 'd' collects 24*60*60 = 86400 seconds and this
			// factor turns seconds into milliseconds; for "2h" multiply ends at 3600000 and the
			// result is 7200000.
			multiply *= 1000;
		}
		// The int from parseInt is widened to long by the multiplication, so only the numeric part
		// has to fit in an int.
		return Integer.parseInt(duration) * multiply;
	}
	
	
	/**
	 * Builds a tool in code with caching off; requirements, command and target types are left
	 * unset.
	 */
	public BuildTool( String name, RemoteMode distribution, boolean localrun ) {
		this();
		
		this.toolName = name;
		this.distribution = distribution;
		this.cacheable = false;
	}
	

	public BuildTool( DocumentParser proc, BuildTool toClone ) throws LocatedException {
		this( proc, toClone, toClone.command );
	}


	/**
	 * Clone a BuildTool, cloning the command
	 * @param proc
	 * @param toClone
	 * @param command
	 * @throws LocatedException
	 */
	public BuildTool( DocumentParser proc, BuildTool toClone, StepList command ) throws LocatedException {
		// Runs the default constructor first so databases and prelocation hold their defaults
		// before they are overwritten.
		this();
		
		try {
			this.toolName = toClone.toolName;
			// These settings are shared with toClone by reference, not copied, so a change to a
			// shared object such as output or collate shows in both tools.
			this.targetTypes = toClone.targetTypes;
			this.output = toClone.output;
			this.cacheable = toClone.cacheable;
			this.dependencyGenerator = toClone.dependencyGenerator;
			this.distribution = toClone.distribution;
			this.ttyMode = toClone.ttyMode;
			this.relocation = toClone.relocation;
			this.prelocation = toClone.prelocation;
			this.subdividable = toClone.subdividable;
			this.subdivisions = toClone.subdivisions;
			this.collate = toClone.collate;
			this.threading = toClone.threading;
			this.needsInput = toClone.needsInput;
			this.timeout = toClone.timeout;
			this.retries = toClone.retries;
			this.interruptible = toClone.interruptible;

			// Requirements and databases are rebuilt one by one through proc, so job-level values
			// are resolved anew for this copy; toClone.requirements must not be null.
			this.requirements = new ArrayList<FileSet2>( toClone.requirements.size() );
			for( int i=0; i<toClone.requirements.size(); i++ ) {
				this.requirements.add( new FileSet2(proc,(FileSet2)toClone.requirements.get(i)) );
			}

			this.databases = new ArrayList<DatabaseSpec>( toClone.databases.size() );
			for( int i=0; i<toClone.databases.size(); i++ ) {
				this.databases.add( new DatabaseSpec( proc, (DatabaseSpec)toClone.databases.get(i) ) );
			}

			// The command argument is cloned, not toClone.command, so a caller can substitute a
			// different step list.
			this.command = new StepList(proc,command);
			this.sourceFilename = toClone.sourceFilename;
			this.sourceLine = toClone.sourceLine;
			
		} catch( LocatedException e ) {
			// Rewraps any failure with the tool name, its target types and the clone source's
			// location, so the error points at the tool's definition.
			throw new LocatedException( e.getMessage() + "\n... whilst instantiating tool '" + toolName + "' - " + targetTypes, toClone.sourceFilename, toClone.sourceLine );
		}
	}


	public final void setName( String name ) {
		this.toolName = name;
	}

	
	public final String getName() {
		return toolName;
	}
	
	
	/**
	 * Replaces the requirements with one plain FileSet2 per string, tagged "requires", not
	 * optional and with no directory, so resolveFiles treats each string as a list of file names.
	 */
	public final void setRequirements ( Collection requirements ) {
		this.requirements = new LinkedList();
		for( Iterator it=requirements.iterator(); it.hasNext(); ) {
			this.requirements.add( new FileSet2( (String)it.next(), "requires", false, false, null, false ) );
		}
	}
	

	public final RemoteMode getDistribution() {
		return distribution;
	}

	
	public final ShellType getRelocation() {
		return relocation;
	}
	

	public final ShellType getPrelocation() {
		return prelocation;
	}

	
	@Override
	public String toString() {
		return toolName + " (" + targetTypes + ")";
	}


	public final ToolPackage getOutput() {
		return output;
	}


	public final void setOutput( ToolPackage output ) {
		this.output = output;
	}

	
	@Override
	public void browse( BuildManager builder, Collection children ) {
		super.browse( builder, children );

		children.add( toString() );
		children.add( output );
		
		children.add( new NamedCollection("Commands",command) );
		children.add( new NamedCollection("Requires", requirements) );
		children.add( new NamedCollection("Databases", databases) );
		children.add( "Distribute: " + distribution );
		children.add( "Relocation: " + relocation );
		if( prelocation != ShellType.None ) children.add( "Prelocation: " + prelocation );
		children.add( "Cacheable: " + cacheable );
		children.add( "Interruptible: " + interruptible );
		children.add( "Subdividable: " + subdividable + " (" + subdivisions + " )" );
		children.add( "Single threaded: " + threading );
		children.add( "Dependency Generator: " + dependencyGenerator );
		children.add( "Target Types: " + targetTypes );
	}


	public final IDependencyGenerator getDependencyGenerator() {
		return dependencyGenerator;
	}


	public final List getDatabases() {
		return databases;
	}


	public final StepList getCommand() {
		return command;
	}


	public final boolean isCacheable() {
		return cacheable;
	}


	public final boolean isSubdividable() {
		return subdividable;
	}


	public final StepList getCollate() {
		return collate;
	}


	public final ThreadMode getThreading() {
		return threading;
	}


	public final void setCommand( StepList newCommand ) {
		this.command = newCommand;
	}


	public final void setRelocation( ShellType relocation ) {
		this.relocation = relocation;
	}


	public final void setThreading( ThreadMode threading ) {
		this.threading = threading;
	}


	public final boolean needsInput() {
		return needsInput;
	}


	public final long getTimeout() {
		return timeout;
	}


	public final TtyMode getTtyMode() {
		return ttyMode;
	}


	/**
	 * Gets the number of subdivisions the tool must be split into
	 */
	public final int getSubdivisions() {
		return subdivisions;
	}


	/**
	 * Sets the subdivision variable to a 1-based "k/n" before cloning, because the clone resolves
	 * its requirements, databases and command through proc; subdivision 0 of 4 gives "1/4".
	 */
	public final BuildTool subdivide( DocumentParser proc, int subdivision ) throws LocatedException {
		proc.setVariable( null, "subdivision", (subdivision+1) + "/" + subdivisions );
		return new BuildTool( proc, this );
	}


	/**
	 * Passes the code to the command and, for subdividable tools, to the collate step list as
	 * well.
	 */
	public final void addDefinition( String code ) {
		command.setTool( code );
		if( collate != null ) collate.setTool( code );
	}


	public final int getRetries() {
		return retries;
	}


	public final void setTargetTypes( TargetTypes targetTypes ) {
		this.targetTypes = targetTypes;
	}


	public final void setDistribution( RemoteMode distribution ) {
		this.distribution = distribution;
	}


	/**
	 * Collects the BuildFiles a job needs. A requirement with a directory is a wildcard search
	 * under that directory. A requirement without one is a list of file names, each checked for
	 * existence or for a way to build it. The result is a HashSet, so a file named twice appears
	 * once.
	 */
	public final Set resolveFiles( DocumentParser proc, BuildContext context ) throws LocatedException, BuildRuleException {
		Set result = new HashSet();
		Workspace project = proc.getProject();
		Target target = context instanceof Target ? (Target)context : null;
		
		for( Iterator it=requirements.iterator(); it.hasNext(); ) {
			FileSet2 fs = (FileSet2)it.next();
			
			if( fs.getDirectory() != null ) { 
				// Wildcard match
				String baseDir;
				// A relative directory is joined to the parser's base path, so "inc" under base
				// "/p" becomes /p/inc after normalizing.
				if( PathUtils.isRelative(fs.getDirectory()) ) {
					baseDir = PathUtils.normalizePath( proc.getBasePath() + "/" + fs.getDirectory() );
				} else {
					baseDir = PathUtils.normalizePath(fs.getDirectory());
				}
				
				RecursivePath recursivePath = new RecursivePath( baseDir, proc.evaluate(fs.getPath()), fs.isRecurse() );
				project.search( recursivePath, result, true, false );
				
			} else {
				// Variables are evaluated and environment references expanded, then the text is
				// split as an argument list and each entry is unquoted.
				String expandedFilenames = com.alvilia.imogen.exec.Environment.expand( proc.evaluate(fs.getPath()) );
				for( String filename : (Iterable<String>)XmlLineList.parseArgs(expandedFilenames) ) {
					String name = XmlLineList.unquote( filename );
					BuildFile file = project.addResourceAt( context, name );
					
					// A file counts as missing only when it has no job, the context is a Target
					// whose job builder cannot make one for it, and the file does not exist; when
					// the context is not a Target, every name is added.
					if( file.getJob() == null
					&&  target != null 
					&&  target.getJobBuilderOf().makeJob(proc,target,name,false,true) == null 
					&&  !file.exists() ) {
						// A missing optional file is dropped. A missing required file throws
						// TargetMissingException.
						if( fs.isOptional() ) {
							file = null;
						} else {
							throw new TargetMissingException(file);
						}
					}
					
					if( file != null ) {
						result.add( file );
					}
				}
			}
		}
		return result;
	}


	public final void setTtyMode( TtyMode tty ) {
		this.ttyMode = tty;
	}


	public final void setInterruptible( boolean interruptible ) {
		this.interruptible = interruptible;
	}

	
	public final boolean isInterruptible() {
		return interruptible;
	}


	/**
	 * Appends one "\nname=path" line per database to databaseList, writing the file that spec
	 * selects for this worker relative to basePath; with no databases the input comes back
	 * unchanged.
	 */
	public final String describeDatabases( String databaseList, String basePath, BuildInfo slave ) {
		for( Iterator it=databases.iterator(); it.hasNext(); ) {
			DatabaseSpec spec = (DatabaseSpec)it.next();
			databaseList += "\n" + spec.getName() + "=" + PathUtils.relativeTo( spec.select(slave).getFullPath(), basePath ); 
		}
		return databaseList;
	}


	public final void setDatabases( List databases ) {
		this.databases = databases;
	}
	

	public final String getVersion() {
		return prelocation != ShellType.None ? "2.4.3c" : "";
	}
	

	public void construct( DocumentParser proc, Object projectData, XmlElement e ) throws LocatedException {
		super.construct( proc, e );
		
		this.toolName = e.getRequiredAttribute( "name" );
		
		String distribute = e.getAttribute("distribute", "");
		// distribute="true" gives Prefer and "cautious" gives Cautious, ignoring case; any other
		// value, including an absent attribute, gives Never.
		this.distribution = distribute.equalsIgnoreCase("true") ? RemoteMode.Prefer : distribute.equalsIgnoreCase("cautious") ? RemoteMode.Cautious : RemoteMode.Never;

		this.ttyMode = TtyMode.parseMode( e.getAttribute("tty","") );
		this.cacheable = e.getBooleanAttribute( "cache", false );
		this.threading = ThreadMode.parse( proc, e );
		this.needsInput = e.getBooleanAttribute( "needs-input", true );
		this.timeout = parseDuration( e.getAttribute("timeout","") );
		this.retries = e.getIntAttribute( "retries", 0 );
		this.interruptible = e.getBooleanAttribute( "interruptible", true );

		this.subdividable = e.getBooleanAttribute( "subdivide", false );
		// The collate child and the subdivisions count are read only for subdividable tools.
		if( subdividable ) {
			this.collate = (StepList)proc.createElement( StepList.class, this, e.getChild("collate") );
			this.subdivisions = e.getIntAttribute( proc, "subdivisions" );
		}
		
		this.relocation = ShellType.parse( e.getAttribute( "relocate",  "" ) );
		this.prelocation = ShellType.parse( e.getAttribute( "prelocate", "" ) );

		// Instantiate and configure appropriate dependecy generator
		this.dependencyGenerator = null;
		XmlElement dependencies = e.findChild( "dependencies", (XmlElement)null );
		// The dependencies text names a class that is loaded by reflection and created with its
		// no-argument constructor; blank text leaves no generator.
		if( dependencies != null ) {
			String handler = dependencies.getText();
			if( handler.length() > 0 ) {
				try {
					this.dependencyGenerator = (IDependencyGenerator)Class.forName(handler).newInstance();
				} catch( IllegalAccessException iae ) {
					throw new LocatedException(handler + " needs a public no-arguments constructor" );
				} catch( Exception ee ) {
					throw new LocatedException( "Unable to instantiate " + handler + ": " + ee.getMessage() );
				}
			}
		}

		XmlElement preprocessor = e.findChild( "pre-process", (XmlElement)null );
		if( preprocessor != null ) {
			// This conflict check fires only when <dependencies> had non-blank text, so an empty
			// <dependencies/> beside <pre-process> is accepted and the preprocessor becomes the
			// generator.
			if( dependencyGenerator != null ) {
				throw new LocatedException( "A tool cannot have both a <dependencies> and <pre-process> definition" );
			}
			dependencyGenerator = (IDependencyGenerator)proc.createElement( PreprocessorTool.class, this, preprocessor );
		}
		
		// The command step list is built from the tool element itself, the requirements from its
		// <requires> children with the default tag "requires", and the databases from its
		// <database> children.
		this.command = (StepList)proc.createElement( StepList.class, this, e );
		this.requirements = FileSet2.parseFileSets( e.getChildrenNamed("requires"), "requires" );
		this.databases = proc.createElements( DatabaseSpec.class, this, e.getChildrenNamed( "database" ) );
	}


	/**
	 * More hits sort first, so a count of 3 comes before 1; equal counts fall back to the name
	 * ignoring case, so "Cc" and "cc" compare equal.
	 */
	public int compareTo( Object o ) {
		BuildTool buildTool = (BuildTool)o;
		
		if( targetTypes.getHitCount() > buildTool.targetTypes.getHitCount() ) return -1;
		if( targetTypes.getHitCount() < buildTool.targetTypes.getHitCount() ) return 1;
		
		return toolName.compareToIgnoreCase( buildTool.toolName );
	}
}
