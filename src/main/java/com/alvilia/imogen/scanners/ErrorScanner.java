package com.alvilia.imogen.scanners;

import com.alvilia.imogen.builder.BuildError;
import com.alvilia.util.FileUtil;

/** Describes an object capable of scanning an error message output from a specific
 *  compiler/linker toolchain and extracting information from it */
public abstract class ErrorScanner
{
	/** Scans the filename, line number and message from the provided message
	 * @return null if no errors are found, or a BuildError instance
	 */
	public abstract BuildError scan(String s);

	/** Provides the error message from the specified std output line */

	public String parseError(String line, String workingDir, String projectDir, boolean editorSupportsLinks)
	{
		BuildError error = null;
		
		//defend against any errors in the error scanner
		try {error = scan(line);}
		catch (Exception ex) {return "Internal error scanning '" + line + "': " + ex;}

		//only need to worry about errors if actual errors were found
		if (error != null)
		{
			String filename = error.file.trim();

			//if the file is relative, make it relative to the working directory
			if (FileUtil.isRelative(filename))
			{
				// Relative names are resolved against workingDir.
				filename = FileUtil.normalize(workingDir + "/" + filename);
			}
			else
			{
				//if it lies within the project directory, replace the common prefix
				int overlap = projectDir.length();
				if (overlap <= filename.length() && filename.substring(0, overlap).equalsIgnoreCase(projectDir))
					filename = projectDir + filename.substring(overlap);
			}
			
			error.file = filename;
			
			//return the reformatted error message
			line = error.format(editorSupportsLinks);
		}

		//return the line, reformatted if an error was recognised
		return line;
	}
}
