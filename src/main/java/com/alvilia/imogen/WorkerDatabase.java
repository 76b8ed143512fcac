package com.alvilia.imogen;

import com.alvilia.imogen.builder.BuildManager;
import com.alvilia.imogen.builder.remote.BuildInfo;
import com.alvilia.imogen.error.BuildException;
import com.alvilia.imogen.xml.DocumentParser;
import com.alvilia.imogen.error.LocatedException;
import com.alvilia.imogen.error.XmlElement;

import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A worker database file, optionally split across several files by a hash modulus.
 *
 *
 */
public class WorkerDatabase extends ToolBase implements Constructible, Browsable
	{
	/** Name used to reference this item. */
	private String name;

	/** Name of database file. */
	private String databaseFile;

	/** Modulous of hash for multiple name distribution. */
	private int modulus;

	/** Distribution element to be used together with the hash. */
	private BuildFile[] workers;

	/** Pattern used to discover numeric expressions in database file names.*/
	private static Pattern HASH_PATTERN=Pattern.compile("(\\%\\(IMOGEN_WORKER_HASH\\s*\\%\\s*(\\d+)\\s*\\))");

	public WorkerDatabase()
		{
		}



	public WorkerDatabase(DocumentParser parser, WorkerDatabase source) throws LocatedException
		{
		// Both values are resolved in the "job" scope before the hash macro is searched for.
		this.databaseFile=parser.resolveValue("job", source.databaseFile);
		this.name=parser.resolveValue("job", source.name);

		// Recompute worker path.
		try
			{
			Matcher mm;
			// Only the first hash macro in the file name is detected and expanded.
			if ((mm=HASH_PATTERN.matcher(this.databaseFile)).find()==true)
				{
				// We need to extract a modulus from the macro text. "33" from "(%(IMOGEN_WORKER_HASH%33)".
				this.modulus=Integer.parseInt(mm.group(2));
				// One file per residue. For example, "db%(IMOGEN_WORKER_HASH%4).dat" yields
				// db0.dat to db3.dat, because the whole macro is replaced by the index.
				this.workers=new BuildFile[modulus];

				// Extract the workers that must be replaced by our input text.
				for (int i=0; i < modulus; i++)
					{
					// Modify the string pattern so that a different worker can be chosen from it.
					String replacement=mm.replaceFirst(Integer.toString(i));

					// Build the variant file.
					BuildFile workerFile=parser.getProject().addResource(parser.getBasePath(), replacement);
					this.workers[i]=workerFile;
					}
				}
			else
				{
				// Disable hashing. Every name will be the matched name.
				this.modulus=1;
				// With a modulus of 1, workerFor always picks index 0.
				this.workers=new BuildFile[1];
				this.workers[0]=parser.getProject().addResource(parser.getBasePath(), this.databaseFile);
				}
			}
		catch (BuildException bre)
			{
			// The error carries the source position recorded by SourceLocated.
			throw new LocatedException(bre, this.sourceFilename, this.sourceLine);
			}
		}



	/**
	 * Construct a worker database file from a name and path.
	 * @param file Name of database file
	 * @param name Name of database
	 */
	public WorkerDatabase(String name, String file)
		{
		// Only name and file are set here; modulus and workers are assigned only by the
		// parser-based copy constructor.
		this.name=name;
		this.databaseFile=file;
		}



	/**
	 * Determine the worker responsible for a given build info based on its hash.
	 * @param info Already-linked build info instance
	 * @return A build file instance representing the worker database to use for this item
	 */
	public final BuildFile workerFor(BuildInfo info)
		{
		// Select the database file to be used by the candidate
		return this.workers[(info.hashCode() & Integer.MAX_VALUE) % this.modulus];
		}



	/**
	 * Return the name of the database
	 * @return The name of the database
	 */
	public final String getName()
		{
		return this.name;
		}



	//
	// ToolBase members.
	//
	@Override
	public void browse(BuildManager context, Collection items)
		{
		super.browse(context, items);
		// The name is shown as a macro reference, for example "%(db)".
		items.add("Name: %("+this.name+")");
		items.add("Database File: "+this.databaseFile);
		items.add("Modulous: "+this.modulus);
		for (int i=0; i < this.workers.length; i++)
			{
			items.add(this.workers[i]);
			}
		}



	@Override
	public String toString()
		{
		return this.name;
		}



	public final BuildFile[] getWorkers()
		{
		return workers;
		}

	@Override
	public void construct(DocumentParser parser, Object object, XmlElement element)
		{
		this.databaseFile=element.getText();
		// The name defaults to "db". Hash expansion happens only when the parser-based copy is
		// made.
		this.name=element.getAttribute("name", "db");
		}
	}
