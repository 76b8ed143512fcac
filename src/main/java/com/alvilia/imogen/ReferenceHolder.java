package com.alvilia.imogen;

import com.alvilia.imogen.builder.BuildManager;
import com.alvilia.imogen.scanners.ReferenceScanner;

import java.util.Collection;

/**
 * Pairs a build file with the reference set scanned for it.
 */
public class ReferenceHolder implements Browsable
{
	private JobReferenceSet configuration;
	
	/**
	 * The file from which references are being extracted.
	 */
	private BuildFile scanner;
	
	/**
	 * The file is kept in the field named scanner and returned by getOwner. getScanner instead
	 * comes from the reference set.
	 */
	public ReferenceHolder ( BuildFile file, JobReferenceSet config )
	{
		scanner = file;
		configuration = config;
	}

	
	public void browse(BuildManager manager, Collection nodes) 
	{
		configuration.browse( manager, nodes );
	}
	
	public final ReferenceScanner getScanner ()
	{
		return configuration.getScanner();
	}
	
	public final BuildFile getOwner ()
	{
		return scanner;
	}
	
	public final BuildContext getConfigurationEntry ()
	{
		return configuration.getContext();
	}



}
