/*
 * Detects the host operating system once, in the static initializer, and keeps a matching
 * PlatformSpec together with the comparator, filename hasher and optional native library chosen
 * for it. Every static accessor then reads those fields. The initializer also checks that the temp
 * directory supports an NIO channel copy, and it fails class loading if that check fails. The rest
 * of the class opens files and URLs through the desktop shell on Windows and Mac, and turns
 * whitespace-separated patterns into a ScanSpec for a directory scan.
 */
package com.alvilia.imogen.utils;

import com.alvilia.collect.PathUtils;
import com.alvilia.collect.StringList;
import com.alvilia.imogen.scan.LogSink;
import com.alvilia.imogen.scan.ScanBuilder;
import com.alvilia.imogen.scan.ScanSpec;
import com.alvilia.imogen.errors.WrappedBuildException;
import com.alvilia.imogen.io.StreamUtils;
import com.alvilia.imogen.utils.arch.linux.LinuxPlatform;
import com.alvilia.imogen.utils.arch.base.BasePlatform;
import com.alvilia.imogen.utils.arch.base.PlatformSpec;
import com.alvilia.imogen.utils.arch.base.SolarisPlatform;
import com.alvilia.imogen.utils.arch.osx.MacPlatform;
import com.alvilia.imogen.utils.arch.win32.Native;
import com.alvilia.imogen.utils.arch.win32.WindowsPlatform;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.Comparator;
import java.util.StringTokenizer;

import org.eclipse.swt.program.Program;

public final class Platform
{
	private static final org.apache.log4j.h logger = org.apache.log4j.h.a(Platform.class);

	/**
	 * Case-sensitive string order on Unix platforms and case-insensitive order otherwise; set once
	 * in the static block.
	 */
	private static final Comparator comparator;
	
	private static PlatformSpec platform = null;
	
	private static final File currentDir = new File(".");
	/**
	 * Null when the platform branch loads no native library (Linux, SunOS) or the load failed, so
	 * callers of getNativeLib must handle null.
	 */
	private static final SystemInfo nativeLib;

	static
	{
		// create platform spec
		String platName = System.getProperty("os.name");
		
		SystemInfo nl = null;

		// The prefix "Windows " with its trailing space matches every Windows release name, while
		// the other branches compare the whole name ignoring case.
		if(platName.startsWith("Windows "))
		{	
			platform = new WindowsPlatform();
			
			try
			{
				nl = new Native();
			}
			catch(Throwable e)
			{
				logger.f("Missing/wrong version of imogen-win32.dll? Should prob. be in $\\bin\\swt or $\\Build\\Imogen\n" + e);
			}
		}
		else if(platName.equalsIgnoreCase("Linux"))
		{	
			platform = new LinuxPlatform();
		}
		else if(platName.equalsIgnoreCase("Mac OS X"))
		{	
			platform = new MacPlatform();
			
			try
			{
				nl = new com.alvilia.imogen.utils.arch.osx.Native();
			}
			catch(Throwable e)
			{
				logger.f("Missing/wrong version of libimogen-osx.jnilib? Should prob. be in $\\bin\\swt or $\\Build\\Imogen\n" + e);
			}
		}
		else if(platName.equalsIgnoreCase("SunOS"))
		{	
			platform = new SolarisPlatform();
		}
		else
		{	
			// Throwing from a static initializer makes the class unusable, because the first
			// access fails with ExceptionInInitializerError.
			throw new RuntimeException("Unknown platform: " + platName);
		}
		
		nativeLib = nl;
		// These lines must follow the platform assignment, since isUnix() dereferences platform.
		comparator = isUnix() ? new StringComparator() : new CaseInsensitiveStringComparator();
		Comparator dontCare = isUnix() ? new CharComparator() : new CaseInsensitiveCharComparator();
		
		fileSystem = isUnix() ? new CaseSensitiveHasher() : new CaseInsensitiveHasher();
		
		logger.b("System Profile = " + platform.getClass().getCanonicalName());
		
		// test nio
		RandomAccessFile r0 = null;
		RandomAccessFile r1 = null;
		File f0 = null, f1 = null;
		try
		{
			// Two temp files in java.io.tmpdir check that a channel write followed by transferFrom
			// works there.
			f0 = File.createTempFile("imogen.nio", ".tmp");
			f1 = File.createTempFile("imogen.nio", ".tmp");

			r0 = new RandomAccessFile(f0, "rw");
			r1 = new RandomAccessFile(f1, "rw");
			
			// A fresh buffer has position 0 and limit 256, so the write below puts 256 zero bytes
			// into the first file.
			ByteBuffer buf = ByteBuffer.allocate(256);
		
			FileChannel c0 = r0.getChannel();
			FileChannel c1;
			
			c0.write(buf);
			
			// Seeking the RandomAccessFile also rewinds its channel. Without it, c0 would sit at
			// offset 256 and transferFrom would copy nothing.
			r0.seek(0);

			c1 = r1.getChannel();
			c1.transferFrom(c0, 0, buf.capacity());
		}
		catch(IOException x)
		{
			throw new WrappedBuildException("Error creating temp file: " + x + "\nPlease check " + System.getProperty("java.io.tmpdir"));
		}
		finally
		{
			StreamUtils.closeQuietly(r1);
			StreamUtils.closeQuietly(r0);

			// A file that can't be deleted now is scheduled for deletion when the JVM exits.
			if(f0 != null)
			{	if(!f0.delete())
					f0.deleteOnExit();
			}
			if(f1 != null)
			{	if(!f1.delete())
					f1.deleteOnExit();
			}
		}
	}
	
	public static final Comparator getComparator()
	{
		return comparator;
	}

	public static final Directories getHelper()
	{
		return platform.createHelper();
	}
	
	public static final String getPlatformName()
	{
		return platform.getName();
	}
	
	public static final PlatformSpec getPlatform()
	{	
		return platform;
	}
	
	public static final boolean isUnix()
	{	
		return platform.isUnix();
	}
	
	public static final boolean isMac()
	{	
		return platform instanceof com.alvilia.imogen.utils.arch.osx.MacPlatform;
	}
	
	public static final boolean isLinux()
	{	
		return platform instanceof BasePlatform;
	}
	
	public static final boolean isWindows()
	{	
		return platform instanceof WindowsPlatform;
	}
	
	public static SystemInfo getNativeLib()
	{	
		return nativeLib;
	}
	
	/**
	 * Only Windows and Mac are handled, and any other platform throws RuntimeException. A failure
	 * to launch the shell command is printed, not thrown.
	 */
	public static void openFile(File file)
	{
		if(platform instanceof WindowsPlatform)
		{
			// try the program registered for the file's extension first
			Program p;
			
			// Directories skip the program lookup. Explorer is the fallback when no program is
			// registered for the extension or when its launch returns false.
			if(file.isDirectory() || (p = Program.findProgram(PathUtils.extensionOf(file.getName()))) == null || !p.execute(file.getAbsolutePath()))
			{
				// otherwise let explorer open it
				try
				{
					Runtime.getRuntime().exec("explorer \"" + file.getAbsolutePath() + "\"");
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		else if(platform instanceof MacPlatform)
		{
			try
			{
				Runtime.getRuntime().exec("open \"" + file.getAbsolutePath() + "\"");
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			throw new RuntimeException("Don't know how to view files on this platform!");
		}
	}
	
	/**
	 * Returns the names collected through the ListCollector sink, or null when the scan throws
	 * IOException; the scan always starts at the working directory.
	 */
	public static StringList scanDirectory(String relativeDir, String patterns)
	{
		StringList result = new StringList();
		LogSink sinky = new ListCollector(relativeDir, result);
		
		try
		{
			File baseDir = currentDir;

			String [] pats = null;
			
			// With patterns, relativeDir becomes the first pattern, followed by each
			// whitespace-separated token; for example, "src" with "*.java *.h" gives {"src",
			// "*.java", "*.h"}.
			if( patterns != null )
			{
				StringTokenizer tk = new StringTokenizer(patterns);
				pats = new String[tk.countTokens()+1];
				pats[0] = relativeDir;
				int index = 1;
				while (tk.hasMoreTokens())
				{
					pats[index++] = tk.nextToken();
				}
			}
			else
			{
				// Without patterns, relativeDir itself is split on whitespace after "//" is
				// collapsed to "/"; for example, "a//b c" gives {"a/b", "c"}.
				StringTokenizer tk = new StringTokenizer(relativeDir.replace("//", "/"));
				pats = new String[tk.countTokens()];
				int index = 0;
				while (tk.hasMoreTokens())
				{
					pats[index++] = tk.nextToken();
				}
			}
			
			ScanSpec scanSpec;
			
			ScanBuilder scanBuilder = new ScanBuilder();

			scanBuilder.setPatterns(pats);
			scanBuilder.setDirectory(baseDir != null ? baseDir : currentDir);

			scanSpec = scanBuilder.build();
			
			sinky.scan(relativeDir, scanSpec, 100000, Charset.defaultCharset());
			sinky.finish();
		}
		catch(IOException e)
		{
			return null;
		}
		return result;
	}
	
	// interface into OS filerver case insensitivity
	private static final StringHasher fileSystem;
	
	public static StringHasher getFileSystem()
	{
		return fileSystem;
	}
	
	/**
	 * Uses the same platform split as openFile but without the registered-program step, and other
	 * platforms throw RuntimeException.
	 */
	public static void openUrl(String url)
	{
		if(platform instanceof WindowsPlatform)
		{
			try
			{
				Runtime.getRuntime().exec("explorer " + url);
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
		else if(platform instanceof MacPlatform)
		{
			try
			{
				Runtime.getRuntime().exec("open " + url);
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			throw new RuntimeException("Don't know how to view URLs on this platform!");
		}
	}
}
