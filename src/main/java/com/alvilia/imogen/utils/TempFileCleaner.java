/*
 * Deletes the files in java.io.tmpdir whose names match the globs "_CL_*" or "cc*.s". Any error is
 * logged, printed and reported to CrashReporter rather than thrown.
 */
package com.alvilia.imogen.utils;

import com.alvilia.imogen.Logger2;
import com.alvilia.imogen.utils.text.GlobCompiler;

import java.io.File;
import java.util.regex.Matcher;

public final class TempFileCleaner 
{
    
	public static void cleanTempFiles()
	{
		try
		{			
			final File tempDir = new File( System.getProperty( "java.io.tmpdir" ) );
			final File[] tempFiles = tempDir.listFiles();

			final Matcher clFileMatcher = GlobCompiler.compileGlob( "_CL_*", false ).matcher( "" );
			final Matcher ccFileMatcher = GlobCompiler.compileGlob( "cc*.s", false ).matcher( "" );
			
			// listFiles returns null when the directory cannot be listed; the loop then throws
			// NullPointerException, which the catch below reports.
			for( final File tempFile : tempFiles )
			{
				if( tempFile.isFile() )
				{		
					final String fileName = tempFile.getName();
					final boolean clData = clFileMatcher.reset( fileName ).find() || ccFileMatcher.reset( fileName ).find();
					if( clData )
						tempFile.delete();
				}
			}
		}
		catch( Throwable e )
		{
			Logger2.getInstance().warn( e.toString() );
			e.printStackTrace();
			CrashReporter.reportError( e, null );
		}
	}

}
