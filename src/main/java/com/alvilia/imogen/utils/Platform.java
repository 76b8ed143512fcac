/*
 * Detects the host OS once, in the static block, from os.name, builds the matching arch platform
 * object and tries to load its native SystemInfo library. The library is dropped if its version
 * differs from BuildInfo.VERSION. The rest of the class answers queries against that platform: OS
 * checks, comparators and hashers chosen by platform.isAvailable(), opening files and URLs with OS
 * tools, and running commands whose output goes into an XmlLineList. The static block also checks
 * that temp files can be created and copied with NIO, and sets the thread's context class loader.
 */
package com.alvilia.imogen.utils;

import com.alvilia.imogen.BuildInfo;
import com.alvilia.imogen.exec.OutputPump;
import com.alvilia.imogen.exec.ProcessConfig;
import com.alvilia.imogen.exec.RunningProcess;
import com.alvilia.imogen.error.BuildException;
import com.alvilia.imogen.io.IoUtils;
import com.alvilia.imogen.utils.arch.linux.LinuxPlatform;
import com.alvilia.imogen.utils.arch.win32.Win32Platform;
import com.alvilia.util.FileUtil;
import com.alvilia.util.XmlLineList;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.Comparator;
import java.util.StringTokenizer;

public final class Platform
{

	/**
	 * Chosen once at class load: case-sensitive when platform.isAvailable() is true,
	 * case-insensitive otherwise.
	 */
	public static final Comparator getComparator()
	{
		return Platform.comparator;
	}

	/**
	 * Installs the system class loader only when the current thread has none, leaving any existing
	 * loader in place; the static block and SafeThread.run call it.
	 */
	public static void ensureContextClassLoader()
	{
		final Thread thread = Thread.currentThread();
		if( thread.getContextClassLoader() == null )
			thread.setContextClassLoader( ClassLoader.getSystemClassLoader() );
	}
	
	public static final StorageDirectories getPlatformInfo()
	{
		return platform.createStorage();
	}	
	
	public static final String getPlatformName()
	{
		return platform.getOsName();
	}
	
	public static final com.alvilia.imogen.utils.arch.base.Platform getPlatform() { return Platform.platform; }

	public static final boolean isNativeSupported()
	{
		return platform.isAvailable();
	}
	
	public static final boolean isOsx() { return platform instanceof com.alvilia.imogen.utils.arch.osx.OsxPlatform; }
	public static boolean isLinux() { return platform instanceof com.alvilia.imogen.utils.arch.linux.LinuxPlatform; }
	public static final boolean isSunOS() { return platform instanceof com.alvilia.imogen.utils.arch.base.BasePlatform; }
	public static final boolean isWin32() { return platform instanceof Win32Platform; }
	
	/**
	 * Null when the native library failed to load or reported a version other than
	 * BuildInfo.VERSION.
	 */
	public static SystemInfo getNativeLibrary() { return Platform.nativeLibrary; }	

	public static final boolean isWindows() { return isWin32(); }
	public static final boolean isMac() { return isOsx(); }
	/** Unix-like platforms are the ones with case-sensitive file names. */
	public static final boolean isUnix() { return isNativeSupported(); }
	public static SystemInfo getNativeLib() { return getNativeLibrary(); }
	
	/**
	 * On Windows, tries the program registered for the file's extension, and uses Explorer for
	 * directories or when that fails. On OS X, uses /usr/bin/open with the path as one argument.
	 * Other platforms throw RuntimeException.
	 */
	public static void openFile( final File data )
	{		
		if( platform instanceof com.alvilia.imogen.utils.arch.win32.Win32Platform )
		{	
			if( !data.isDirectory() )
			{
				final String ext = FileUtil.extension( data.getName() );
				final org.eclipse.swt.program.Program program = org.eclipse.swt.program.Program.findProgram( ext );
				if( program != null )
				{
					if( program.execute( data.getAbsolutePath() ) )
						return;
				}
			}
			try 
			{
				// An IOException from launching Explorer is printed, not thrown, so the caller
				// gets no sign of failure.
				Runtime.getRuntime().exec( new StringBuilder( "explorer \"" ).append( data.getAbsolutePath() ).append( "\"" ).toString() );
			} 
			catch( IOException e1 )
			{ e1.printStackTrace(); }
		}
		else if( platform instanceof com.alvilia.imogen.utils.arch.osx.OsxPlatform )
		{
			try 
			{
				// The array form passes the path as one argument with no shell parsing, so spaces
				// in it need no quoting.
				Runtime.getRuntime().exec( new String[] { "/usr/bin/open", data.getAbsolutePath() } );
			} 
			catch (IOException e1)
			{ e1.printStackTrace(); }
		}
		else
			throw new RuntimeException( "Don't know how to view files on this platform!" );
	}
	
	public static XmlLineList execute( final String exec, final String args )
	{
		return executeWithTimeout( exec, args, 100000 );
	}

	private static XmlLineList executeWithTimeout( final String exec, final String args, final long timeout ) 
	{
		final XmlLineList lineList = new XmlLineList();		
		final OutputPump logger = new CollectingLogger( exec, lineList );

		try 
		{
			final String[] cmd;
			// With args, exec stays one element and args is split on whitespace: "ls" with "-l
			// *.c" gives ls, -l, *.c. Without args, exec is the whole command line, split after
			// each "//" becomes "/", so "tool a//b" gives tool, a/b. Quotes have no special
			// meaning, so no argument can contain whitespace.
			if( args != null )
			{
				final StringTokenizer st = new StringTokenizer( args );
				cmd = new String[st.countTokens() + 1];
				cmd[0] = exec;
				int i = 1;
				while( st.hasMoreTokens() )
					cmd[i++] = st.nextToken();
			}
			else
			{
				final StringTokenizer st = new StringTokenizer( exec.replace( "//", "/" ) );
				cmd = new String[st.countTokens()];
				int i = 0;
				while( st.hasMoreTokens() )
					cmd[i++] = st.nextToken();
			}
			final ProcessConfig config = new ProcessConfig();
			config.setCommand( cmd );
			config.setDirectory( currentDir );
			final RunningProcess rp = config.start();
			// The process runs in currentDir, the JVM's working directory, and its output is
			// decoded with the default charset. An IOException anywhere in this block makes the
			// method return null instead of a partial list.
			logger.execute( exec, rp, timeout, Charset.defaultCharset() );
			logger.stop();
		}
		catch (IOException e)
		{ return null; }
		
		return lineList;
	 }

	/**
	 * Runs the listing command relativeDir with the whitespace-separated patterns as its
	 * arguments and returns its output lines, or null when an IOException occurs.
	 */
	public static XmlLineList scanDirectory( final String relativeDir, final String patterns )
	{
		// relativeDir is the program to run, not a working directory; the process still runs in
		// currentDir.
		return execute( relativeDir, patterns );
	}

	/**
	 * The file names of the DLLs in the Windows system directory (%SystemRoot%\system32, or
	 * %WINDIR%\system32). Empty when neither variable is set or the directory cannot be listed.
	 */
	public static java.util.List getSystemLibraries()
	{
		final java.util.List names = new java.util.ArrayList();
		String root = System.getenv( "SystemRoot" );
		if( root == null )
			root = System.getenv( "WINDIR" );
		if( root != null )
		{
			final File[] files = new File( root, "system32" ).listFiles();
			if( files != null )
			{
				for( final File file : files )
				{
					// The suffix test ignores case, so "A.DLL" counts. Subdirectories are skipped,
					// and only names are kept, not paths.
					if( file.isFile() && file.getName().toLowerCase().endsWith( ".dll" ) )
						names.add( file.getName() );
				}
			}
		}
		return names;
	}

	public static StringHasher getHelper()
	{
		return Platform.lookup;
	}
	
	/**
	 * Launch errors are printed and swallowed; any platform other than Windows, OS X or Linux
	 * throws RuntimeException.
	 */
	public static void openUrl( final String url ) 
	{
		if( platform instanceof Win32Platform )
		{
			try 
			{
				Runtime.getRuntime().exec( new StringBuilder( "explorer \"" ).append( url ).append( "\"" ).toString() );
			}
			catch( IOException e )
			{ e.printStackTrace(); }
		}
		else if( platform instanceof com.alvilia.imogen.utils.arch.osx.OsxPlatform )
		{
			try 
			{
				// Unlike openFile, "open" and "gnome-open" are found through the PATH, not by
				// absolute path.
				Runtime.getRuntime().exec( new String[] { "open", url } );
			}
			catch( IOException e )
			{ e.printStackTrace(); }
		}
		else if( platform instanceof LinuxPlatform )
		{
			try 
			{
				Runtime.getRuntime().exec( new String[] { "gnome-open", url } );
			}
			catch( IOException e )
			{ e.printStackTrace(); }
		}
		else
			throw new RuntimeException( "Don't know how to view URLs on this platform!" );
	}

// Constants
	private static final org.apache.log4j.Logger logger;
	private static final StringHasher lookup;
	private static com.alvilia.imogen.utils.arch.base.Platform platform;
	private static final SystemInfo nativeLibrary;
	private static final Comparator comparator;
	private static final File currentDir = new File( "." );
	
	static
	{
		// The logger is set first because logMissingLibrary, called from the branches below,
		// writes to it.
		logger = org.apache.log4j.Logger.getLogger( Platform.class );
		platform = null;
		final String name = System.getProperty( "os.name" );
		SystemInfo tempNativeLibrary = null;
		String libName = "";
		// Windows names need the trailing space, so "Windows 10" matches but a bare "Windows" does
		// not; the other names must match exactly, ignoring case.
		if( name.startsWith( "Windows " ) )
		{
			libName = "imogen-win32.dll";
			// Catching Throwable means a library that cannot load, for example one raising
			// UnsatisfiedLinkError, only logs a warning and leaves tempNativeLibrary null; the
			// platform object is still created.
			try
			{ tempNativeLibrary = new com.alvilia.imogen.utils.arch.win32.Native(); }
			catch( Throwable t )
			{ logMissingLibrary( libName, t ); }
			platform = new Win32Platform( tempNativeLibrary );
		}
		else if( name.equalsIgnoreCase( "Linux" ) )
		{
			libName = "libimogen-linux.so";
			try
			{ tempNativeLibrary = new com.alvilia.imogen.utils.arch.linux.Native(); }
			catch( Throwable t )
			{ logMissingLibrary( libName, t ); }
			platform = new com.alvilia.imogen.utils.arch.linux.LinuxPlatform();
		}
		else if( name.equalsIgnoreCase( "Mac OS X" ) )
		{
			libName = "libimogen-osx.jnilib";
			try
			{ tempNativeLibrary = new com.alvilia.imogen.utils.arch.osx.Native(); }
			catch( Throwable t )
			{ logMissingLibrary( libName, t ); }
			platform = new com.alvilia.imogen.utils.arch.osx.OsxPlatform();
		}
		else if( name.equalsIgnoreCase( "SunOS" ) )
		{
			platform = new com.alvilia.imogen.utils.arch.base.SolarisPlatform();
		}
		else
		{
			// Throwing from a static initializer fails class initialization: the first use of
			// Platform on an unknown OS raises ExceptionInInitializerError, and later uses raise
			// NoClassDefFoundError.
			throw new RuntimeException( "Unknown platform: " + name );
		}
		
        if( tempNativeLibrary != null )
        {
        	String version = "unknown version";
        	try
        	{ version = tempNativeLibrary.getVersion(); }
        	catch( UnsatisfiedLinkError e )
        	{ logger.warn( "Couldn't query version of native library - probably obsolete" ); }
        	// A library whose getVersion is missing keeps "unknown version". A version mismatch
        	// drops the library, so getNativeLibrary returns null even though the library loaded.
        	if( !BuildInfo.VERSION.equals( version ) )
        	{
        		logger.warn( new StringBuilder( "Wrong version of " )
        					.append( libName )
        					.append( ": Expected " )
        					.append( BuildInfo.VERSION )
        					.append( ", found " )
        					.append( version )
        					.toString() 
        		);
        		tempNativeLibrary = null;
        	}
        }         	
		nativeLibrary = tempNativeLibrary;
		// platform.isAvailable() decides case handling for both comparator and lookup: true picks
		// the case-sensitive variants.
		comparator = platform.isAvailable() ? new StringComparator() : new CaseInsensitiveStringComparator();
		if( platform.isAvailable() )
			new CharComparator();
		else
			new CaseInsensitiveCharComparator();
		lookup = platform.isAvailable() ? new CaseSensitiveHasher() : new LowerCaseHasher();
		
		logger.info( new StringBuilder( "System Profile = " ).append( platform.getClass().getCanonicalName() ).toString() );
		
		// Create a temp file for testing
		RandomAccessFile sourceFile = null;
		RandomAccessFile destFile = null;
		File inputFile = null, outputFile = null;
		try
		{
			inputFile = File.createTempFile("imogen.nio", ".tmp");
			outputFile = File.createTempFile("imogen.nio", ".tmp");
			sourceFile = new RandomAccessFile( inputFile, "rw" );
			destFile = new RandomAccessFile( outputFile, "rw" );

			final java.nio.ByteBuffer bb = java.nio.ByteBuffer.allocate( 256 );
			java.nio.channels.FileChannel source = sourceFile.getChannel();
			source.write( bb );
			// The write leaves the shared file position at 256, and transferFrom reads from the
			// source channel's current position, so seeking to 0 lets the 256 bytes be copied from
			// the start.
			sourceFile.seek( 0 );
			java.nio.channels.FileChannel destination = destFile.getChannel();
			destination.transferFrom(source, 0, bb.capacity());
		}
		catch( IOException e )
		{ throw new BuildException( new StringBuilder( "Error creating temp file: " ).append( e ).append( "\nPlease check " ).append( System.getProperty("java.io.tmpdir") ).toString() ); }
		finally
		{
			// Both files are closed and then deleted; a file that cannot be deleted now is
			// scheduled for deletion at JVM exit.
			IoUtils.closeQuietly( destFile );
			IoUtils.closeQuietly( sourceFile );
			if( inputFile != null && !inputFile.delete() )
				inputFile.deleteOnExit();
			if( outputFile != null && !outputFile.delete() )
				outputFile.deleteOnExit();
		}
		
		ensureContextClassLoader();
	}
	
	/**
	 * The warning names where the library should be: the default hint, unless java.library.path is
	 * a single entry. Then that entry's absolute path is shown, so "lib" gives its absolute path,
	 * while two entries joined by the path separator keep the default.
	 */
	private static void logMissingLibrary( final String libName, final Throwable exception ) 
	{
		String path = "$\\bin\\swt or $\\Build\\Imogen";
		String pathProp = System.getProperty( "java.library.path" );
		if( pathProp != null && pathProp.indexOf( File.pathSeparatorChar ) == -1 )
			path = new File( pathProp ).getAbsolutePath();
		
		logger.warn( new StringBuilder( "Missing/wrong version of " )
						.append( libName )
						.append( "? Should probably be in " )
						.append( path )
						.append( "\n" )
						.append( exception )
						.toString()
		);
	}

}
