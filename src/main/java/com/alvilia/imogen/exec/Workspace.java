/*
 * Wraps a project workspace for one build target, tracking a base directory, a current directory
 * and the environment evaluated for that target. Setup starts the current directory at the project
 * directory, changes into the target, and builds NAME=value lines of workspace variables plus the
 * caller's extra lines for the project to evaluate. Paths and executables are resolved against the
 * current directory first and the environment's search paths after.
 */
package com.alvilia.imogen.exec;

import com.alvilia.imogen.error.BuildException;
import com.alvilia.imogen.error.LocatedException;
import com.alvilia.imogen.utils.Platform;
import com.alvilia.imogen.utils.arch.win32.Win32API;
import com.alvilia.util.FileUtil;

import java.io.File;

public final class Workspace
{
	private com.alvilia.imogen.Workspace workspace;
	private String baseDir;
	private Environment environment;
	private String currentDir;

	/**
	 * Only this constructor turns a LocatedException into a BuildException.
	 */
	public Workspace(com.alvilia.imogen.Workspace project, String targetName)
	{
		try
		{
			initialize(project, targetName, null, "");
		}
		catch (LocatedException e)
		{
			throw (new BuildException(e));
		}
	}

	public Workspace(com.alvilia.imogen.Workspace project, String targetName, String extraEnvVars) throws LocatedException
	{
		this(project, targetName, null, extraEnvVars);
	}

	public Workspace(com.alvilia.imogen.Workspace project, String targetName, String baseDir, String extraEnvVars) throws LocatedException
	{
		initialize(project, targetName, baseDir, extraEnvVars);
	}

	private void initialize(com.alvilia.imogen.Workspace project, String targetName, String baseDir, String extraEnvVars) throws LocatedException
	{
		this.workspace = project;

		String projectDir = project.getDirPath();
		// Defaults to the project directory plus the target, e.g. /work/proj and app give the
		// normalized form of /work/proj/app/.
		this.baseDir = (baseDir != null) ? baseDir : FileUtil.normalize(projectDir + "/" + targetName + "/");
		currentDir = projectDir;

		String environmentFile;
		if (Platform.isWin32())
		{
			// The drive is the text before the first backslash, e.g. C:\work\proj gives C:; the
			// project path must contain a separator, or substring fails on the -1 index.
			String winProjectDir = projectDir.replace('/', '\\');
			environmentFile = "IMOGEN_WORKSPACE=" + winProjectDir + "\n" + "IMOGEN_WORKSPACE_DRIVE="
				+ winProjectDir.substring(0, winProjectDir.indexOf('\\')) + "\n" + extraEnvVars;
		}
		else
		{
			environmentFile = "IMOGEN_WORKSPACE=" + projectDir + "\n" + extraEnvVars;
		}
		
		// Moves the current directory from the project directory into the target, appending a
		// relative target name or replacing it with an absolute one.
		changeDirectory(targetName);
		environment = project.evaluateEnvironment(environmentFile, targetName);
	}

	public final String getCurrentDir()
	{
		return (currentDir);
	}

	public final String resolve(String path)
	{
		return (FileUtil.resolve(currentDir, path));
	}

	/**
	 * Both branches normalize, so the current directory stays in one canonical form.
	 */
	public final void changeDirectory(String directory)
	{
		if (FileUtil.isRelative(directory))
			currentDir = FileUtil.normalize(currentDir + "/" + directory);
		else
			currentDir = FileUtil.normalize(directory);
	}

	public final Environment getEnvironment()
	{
		return (environment);
	}

	public final com.alvilia.imogen.Workspace getProject()
	{
		return (workspace);
	}

	/**
	 * A bare name is tried in the current directory, then along the environment's search paths,
	 * which return the name unchanged when nothing matches. An absolute path is returned as given;
	 * a relative path with a separator is resolved against the current directory and, on Windows,
	 * tried with .exe, .com and .bat, a .bat coming back as a cmd.exe /C command.
	 */
	public final String findExecutable(String filename)
	{
		if ((!filename.contains("/")) && (!filename.contains("\\")))
		{
			String path = resolve(filename);
			File test = new File(path);

			if (!test.exists())
				path = environment.findExecutable(filename);

			return (path);
		}

		if (!FileUtil.isRelative(filename))
			return (filename);

		String path = resolve(filename);

		if (Platform.isWin32())
		{
			File test = new File(path);

			if (!test.exists())
			{
				test = new File(path + ".exe");
				if (test.exists())
					return (path + ".exe");

				test = new File(path + ".com");
				if (test.exists())
					return (path + ".com");

				test = new File(path + ".bat");
				if (test.exists())
					return ("cmd.exe /C " + test.toString());
			}
		}

		return (path);
	}

	public final String getBaseDir()
	{
		return (baseDir);
	}

	/**
	 * Looks in the current directory, then in the Windows system and Windows directories when the
	 * native library is loaded, then along the search paths. Since findExecutable returns the name
	 * itself on failure, a result equal to it ignoring case counts as not found and gives null.
	 */
	public final String locate(String filename)
	{
		String path = currentDir + '/' + filename;
		if (new File(path).exists())
			return (path);

		if (Platform.getNativeLibrary() != null)
		{
			path = Win32API.getSystemDirectory() + '/' + filename;
			if (new File(path).exists())
				return (path);

			path = Win32API.getWindowsDirectory() + '/' + filename;
			if (new File(path).exists())
				return (path);
		}

		String env = environment.findExecutable(filename);
		if (!env.equalsIgnoreCase(filename))
			return (env);

		return (null);
	}
}
