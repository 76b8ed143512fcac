package com.alvilia.imogen;

import com.alvilia.imogen.builder.BuildManager;
import com.alvilia.imogen.builder.remote.BuildInfo;
import com.alvilia.imogen.scanners.IDependencyGenerator;
import com.alvilia.imogen.xml.DocumentParser;
import com.alvilia.imogen.error.LocatedException;
import com.alvilia.imogen.error.XmlElement;
import com.alvilia.util.FileUtil;
import com.alvilia.util.Formats;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/** 
 * Tools represent a way of converting some form of input (as specified by the requires and 
 * databases directives) to some form of output (the emits directive).
 */
public class Tool 
		extends ToolBase 
		implements Constructible, Browsable, Comparable {
	/** The name of this tool */
	private String name;

	/** The input files or file patterns required by this tool */
	private List requires;
	
	/** A list of output file names or file patterns */
	private List emits;
	
	/** The databases used by this tool */
	private List databases;

	/** The commands used to implement this tool */
	private CommandList commands;
	
	/** The reload definition of this tool, if any */
	private CommandGroup reload;
	
	/** A value indicating whether and how this tool may be distributed */
	private SendPolicy distribute;
	
	/** When to perform node relocation */
	private ShellMode relocation;
	
	/** When to perform local relocation */
	private ShellMode prelocation;
	
	/** Set to a part of the command sequence that requires local user input */
	private TtyMode setup;
	
	/** Accept cached results from previous jobs */
	private boolean cache;
	
	/**
	 * If this is true then Imogen is free to subdivide jobs. The tool may use the
	 * $subdivision variable, which holds the subdivision in the form "n/total".
	 */
	private boolean subdivide;

	/** The number of subdivisions that can be made */
	private int subdivisions;
	
	/** Indicates whether and how thread aggregation is to be utilised */
	private ThreadMode threading;
	
	/** Whether the command needs input from the user */
	private boolean needsInput;
	
	/** The collate sequence used when the tool is subdivided */
	private CommandList collate;
	
	/** The rule this tool belongs to */
	private Environment rule;

	/** The dependency generator for this tool or null if not generating dependencies */
	private IDependencyGenerator dependencyGenerator;

	/** The time in which the tool must complete */
	private long timeout;

	/** The number of times to retry execution before overall job failure */
	private int retries;

	/**
	 * Indicates whether this command can be interrupted - more a guess than
	 * anything else.
	 */
	private boolean interruptible = true;

	
	public Tool() {
		// emits and databases start as the shared immutable empty list, so they must be replaced
		// rather than added to. requires, commands and the other references stay null until set.
		databases = Collections.EMPTY_LIST;
		prelocation = ShellMode.None;
		emits = Collections.EMPTY_LIST;
	}
	
	public Tool(String n, SendPolicy relocate, boolean allowRemote) {
		this();

		name = n;
		distribute = relocate;
		// Only the name and distribution policy are set. Target types, requires and commands
		// remain unset.
		cache = false;
	}
	
	/**
	 * Instantiate this Tool from another
	 * @param t
	 */
	public Tool(DocumentParser parser, Tool t) throws LocatedException {
		this(parser, t, t.commands);
	}
	
	/**
	 * Instantiate this Tool from another
	 * @param t
	 */
	public Tool(DocumentParser parser, Tool t, CommandList commandList) throws LocatedException {
		this();
		
		// targetTypes, rule and dependencyGenerator are shared with the source tool. requires,
		// databases, emits, commands and reload are rebuilt through the parser, so variables
		// resolve against the parser's current state.
		try {
			name = t.name;
			targetTypes = t.targetTypes;
			rule = t.rule;
			cache = t.cache;
			dependencyGenerator = t.dependencyGenerator;
			distribute = t.distribute;
			setup = t.setup;
			relocation = t.relocation;
			prelocation = t.prelocation;
			subdivide = t.subdivide;
			subdivisions = t.subdivisions;
			collate = t.collate;
			threading = t.threading;
			needsInput = t.needsInput;
			timeout = t.timeout;
			retries = t.retries;
			interruptible = t.interruptible;
						
			// The source tool must have requires set, or this copy fails.
			requires = new ArrayList(t.requires.size());
			
			for (int i = 0; i < t.requires.size(); i++) {
				ToolFile before = (ToolFile) t.requires.get(i);
				ToolFile after = new ToolFile(parser, before);
				requires.add(after);
			}

			databases = new ArrayList(t.databases.size());
			
			for (int i = 0; i < t.databases.size(); i++) {
				WorkerDatabase before = (WorkerDatabase) t.databases.get(i);
				WorkerDatabase after = new WorkerDatabase(parser, before);
				databases.add(after);
			}
			
			emits = new ArrayList(t.emits.size());
			
			for (int i = 0; i < t.emits.size(); i++) {
				ToolFile before = (ToolFile) t.emits.get(i);
				ToolFile after = new ToolFile(parser, before);
				emits.add(after);
			}
			
			// Built from the supplied list rather than t.commands, so a caller can substitute the
			// commands.
			commands = new CommandList(parser, commandList);
			
			if (t.reload != null) {
				reload = new CommandGroup(parser, t.reload);
			}
			
			// The source location is copied, so later errors point at the original definition.
			sourceFilename = t.sourceFilename;
			sourceLine = t.sourceLine;
		} catch (LocatedException e) {
			// The rethrown error carries the tool name, its target types and the source tool's
			// location.
			throw new LocatedException(e.getMessage() + "\n... whilst instantiating tool '" + name + "' - " + targetTypes, t.sourceFilename, t.sourceLine);
		}
	}

	/**
	 * @param name The name to set.
	 */
	public final void setName(String name) {
		this.name = name;
	}
	
	/**
	 * @return Returns the name.
	 */
	public final String getName() {
		return name;
	}
	
	/**
	 * @return the files required by a job tool before is it sent to a worker
	 */
	public final List getRequires() {
		return requires;
	}
	
	/**
	 * @param requires The requires to set.
	 */
	public final void setRequires(Collection requires) {
		// Replaces the list with plain entries named "requires", with all flags false and no
		// directory. The collection must hold Strings.
		this.requires = new LinkedList();
		
		for (Iterator f = requires.iterator(); f.hasNext();) {
			String filename = (String) f.next();
			this.requires.add(new ToolFile(filename, "requires", false, false, null, false, false));
		}
	}

	/**
	 * @return Returns the distribute.
	 */
	public final SendPolicy getDistribute() {
		return distribute;
	}

	/**
	 * @return Returns the relocation.
	 */
	public final ShellMode getRelocation() {
		return relocation;
	}
	
	public final ShellMode getPrelocation() {
		return prelocation;
	}

	public final CommandGroup getReload() {
		return reload;
	}
	
	public String toString() {
		return name + " (" + targetTypes + ")";
	}
	
	public final Environment getRule() {
		return rule;
	}
	
	public final void setRule(Environment rule) {
		this.rule = rule;
	}
	
	/**
	 * @see com.alvilia.imogen.ToolBase#browse(com.alvilia.imogen.builder.BuildManager, java.util.Collection)
	 */
	public void browse(BuildManager manager, Collection targets) {
		super.browse(manager, targets);
		targets.add(toString());
		targets.add(rule);
		targets.add(new NodeCollection("Commands", commands));
		targets.add(new NodeCollection("Requires", requires));
		targets.add(new NodeCollection("Emits", emits));
		targets.add(new NodeCollection("Databases", databases));
		targets.add("Distribute: " + distribute);
		targets.add("Relocation: " + relocation);
		
		if (prelocation != ShellMode.None) {
			targets.add("Prelocation: " + prelocation);
		}
		
		targets.add("Cacheable: " + cache);
		targets.add("Interruptible: " + interruptible);
		targets.add("Subdividable: " + subdivide + " (" + subdivisions + " )");
		targets.add("Single threaded: " + threading);
		targets.add("Dependency Generator: " + dependencyGenerator);
		targets.add("Target Types: " + targetTypes);
		
		if (reload != null) {
			targets.add(reload);
		}
	}

	public final IDependencyGenerator getDependencyGenerator() {
		return dependencyGenerator;
	}

	public final List getDatabases() {
		return databases;
	}

	public final CommandList getCommands() {
		return commands;
	}

	public final boolean isCache() {
		return cache;
	}

	public final boolean isSubdivide() {
		return subdivide;
	}

	public final CommandList getCollate() {
		return collate;
	}

	public final void setCommands(CommandList commandlist) {
		commands = commandlist;
	}
	
	/** 
	 * @param relocation The relocation to set.
	 */
	public final void setRelocation(ShellMode relocation) {
		this.relocation = relocation;
	}
	
	/** 
	 * @param threading The threading to set.
	 */
	public final void setThreading(ThreadMode threading) {
		this.threading = threading;
	}

	public final boolean isNeedsInput() {
		return needsInput;
	}

	public final long getTimeout() {
		return timeout;
	}

	public final TtyMode getSetup() {
		return setup;
	}

	public final int getSubdivisions() {
		return subdivisions;
	}

	public final ThreadMode getThreading() {
		return threading;
	}

	public final List getEmits() {
		return emits;
	}
	
	/**
	 * Subdivide a tool by a given value into a fully instantiated tool, with all
	 * project variables substituted. The additional subdivision variable provides
	 * the range of values being requested.
	 *
	 * @param parser The project's parser
	 * @param i The value of the subdivision to create a tool for
	 * @return The subdivided tool
	 * @throws LocatedException If the parser encounters a problem constructing this tool
	 */
	public final Tool subdivide(DocumentParser parser, int i) throws LocatedException {
		// Add a local variable called $subdivision that can be used in the tool
		parser.setVariable(null, "subdivision", (i + 1) + "/" + subdivisions);
		// The variable must be set before copying, because the copy constructor resolves files,
		// databases and commands through the parser. With i=0 and subdivisions=4 it holds "1/4",
		// since i is zero-based. It is not cleared afterwards.
		return new Tool(parser, this);
	}
	
	public final int getRetries() {
		return retries;
	}

	public final void setTargetTypes(TargetTypes c) {
		targetTypes = c;
	}

	public final void setDistribute(SendPolicy d) {
		distribute = d;
	}

	public final void setSetup(TtyMode m) {
		setup = m;
	}

	public final void setInterruptible(boolean b) {
		interruptible = b;
	}

	public final boolean isInterruptible() {
		return interruptible;
	}

	/**
	 * Describe the locations of the databases required by the tool on a given node
	 * 
	 * @param root The text to which the database details are appended
	 * @param base The workspace local to the node
	 * @param node The node described
	 * @return A string containing info about the database
	 */
	public final String describeDatabases(String root, String base, BuildInfo node) {
		String details = root;
		
		for (Iterator i = databases.iterator(); i.hasNext();) {
			WorkerDatabase wdb = (WorkerDatabase) i.next();
			// Appends one line "name=path" per database after the root text, with the path
			// relative to base. Root "x" and a database "db" give "x\ndb=" followed by the path.
			details += "\n" + wdb.getName() + "=" + FileUtil.relativePath(wdb.workerFor(node).getFullPath(), base);
		}
		
		return details;
	}

	/**
	 * @param databases The databases to set.
	 */
	public final void setDatabases(List databases) {
		this.databases = databases;
	}

	public final String getVersion() {
		// Tools using prelocation report version 2.4.3c
		if (prelocation != ShellMode.None) {
			return "2.4.3c";
		}
		
		// Tools with emits report version 2.5.7
		if (!emits.isEmpty()) {
			return "2.5.7";
		}
		
		return "";
	}

	/* (non-Javadoc)
	 * @see com.alvilia.imogen.Constructible#construct(com.alvilia.imogen.xml.DocumentParser, java.lang.Object, com.alvilia.imogen.error.XmlElement)
	 */
	public void construct(DocumentParser parser, Object owner, XmlElement element) throws LocatedException {
		Environment environment = (Environment) owner;
		// The superclass runs first so the source location and target types are set before
		// anything below can fail.
		super.construct(parser, element);
		rule = environment;
		name = element.getRequiredAttribute("name");
		String distribute = element.getAttribute("distribute", "");
		distribute = parser.resolveValue((String) null, distribute);
		
		// Matched without regard to case. Anything other than "true" or "cautious", including
		// empty or "false", means Never.
		if (distribute.equalsIgnoreCase("true")) {
			this.distribute = SendPolicy.Prefer;
		} else if (distribute.equalsIgnoreCase("cautious")) {
			this.distribute = SendPolicy.Cautious;
		} else {
			this.distribute = SendPolicy.Never;
		}
		
		this.setup = TtyMode.fromAttributes(parser, element);
		cache = element.getBooleanAttribute("cache", false);
		threading = ThreadMode.parse(parser, element);
		// Defaults to true, unlike the other boolean attributes.
		needsInput = element.getBooleanAttribute("needs-input", true);
		timeout = Formats.parseDuration(element.getAttribute("timeout", ""));
		retries = element.getIntAttribute("retries", 0);
		interruptible = element.getBooleanAttribute("interruptible", true);
		subdivide = element.getBooleanAttribute("subdivide", false);
		
		// A subdividable tool must have a collate child and a subdivisions attribute. Otherwise
		// subdivisions stays 0 and collate stays null.
		if (subdivide) {
			XmlElement collateDirective = element.getRequiredChild("collate");
			collate = (CommandList) parser.createElement(CommandList.class, this, collateDirective);
			subdivisions = element.getIntAttribute(parser, "subdivisions");
		}
		
		relocation = ShellMode.parse(element.getAttribute("relocate", ""));
		prelocation = ShellMode.parse(element.getAttribute("prelocate", ""));
		
		// The dependency scanners cannot be defined within the tool command but may be
		// specified via the dependencies element.
        dependencyGenerator = null;
        XmlElement depsElement = element.findChild("dependencies", (XmlElement) null);
        
        if (depsElement != null) {
            String className = depsElement.getText();
            
            if (className.length() > 0) {
                try {
                    // The class must be loadable, have a public no-argument constructor and
                    // implement IDependencyGenerator. Any failure, including a wrong type, becomes
                    // an LocatedException. Empty text means no generator.
                    dependencyGenerator = (IDependencyGenerator) Class.forName(className).newInstance();
                } catch (IllegalAccessException iae) {
                    throw new LocatedException(className + " needs a public no-arguments constructor");
                } catch (Exception e) {
                    throw new LocatedException("Unable to instantiate " + className + ": " + e.getMessage());
                }
            }
        }

        // Another way of generating dependency details
        XmlElement pre = element.findChild("pre-process", (XmlElement) null);
        
        if (pre != null) {
        	// A <dependencies> element with empty text leaves the generator null, so it does not
        	// conflict with <pre-process>.
        	if (dependencyGenerator != null) {
        		throw new LocatedException("A tool cannot have both a <dependencies> and <pre-process> definition");
        	}
        	
        	dependencyGenerator = (IDependencyGenerator) parser.createElement(ToolPreprocessor.class, this, pre);
        }
		
		// Commands are read from the tool element itself. The owner must be an Environment, since
		// its environment is handed to the commands.
		commands = (CommandList) parser.createElement(CommandList.class, this, element);
		commands.setTool(environment.getEnvironment());
		XmlElement resources = element.findChild("reload", (XmlElement) null);
		
		if (resources != null) {
			reload = (CommandGroup) parser.createElement(CommandGroup.class, this, resources);
		}
		
		requires = ToolFile.readFiles(element.getChildrenNamed("requires"), "requires");
		emits = ToolFile.readFiles(element.getChildrenNamed("emits"), "emits");
		
		for (Iterator i = emits.iterator(); i.hasNext();) {
			// Every emitted file is made optional, so a missing output never aborts the lookups in
			// ToolFile.
			ToolFile toolFile = (ToolFile) i.next();
			toolFile.markOptional(true);
		}
		
		databases = parser.createElements(WorkerDatabase.class, this, element.getChildrenNamed("database"));
	}

	/* (non-Javadoc)
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	public int compareTo(Object o) {
		Tool t = (Tool) o;
		
		// Higher priority sorts first, which is the same preference isBestApplicable uses. Ties
		// are broken by name, ignoring case.
		if (targetTypes.getHitCount() > t.targetTypes.getHitCount()) {
			return -1;
		} else if (targetTypes.getHitCount() < t.targetTypes.getHitCount()) {
			return 1;
		} else {
			return name.compareToIgnoreCase(t.name);
		}
	}
}
