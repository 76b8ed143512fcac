/*
 * Replays a recorded remote job on this slave. Selection asks for a recording file, and
 * runRecording parses its XML and maps the recorded workspace path. It restores each required file
 * from the cache, or from a folder the user picks, and creates the output, build and database
 * directories. It then builds the environment and command list and runs the commands in a build
 * window. Once the workspace is opened, the cache is always rescanned and the workspace closed at
 * the end.
 */
package com.alvilia.imogen.slave.ui.menu.actions;

import com.alvilia.imogen.CommandList;
import com.alvilia.imogen.Command;
import com.alvilia.imogen.Workspace;
import com.alvilia.imogen.builder.panel.BuildRunner;
import com.alvilia.imogen.builder.panel.ListDialog;
import com.alvilia.imogen.error.WorkspaceLockedException;
import com.alvilia.imogen.io.IoUtils;
import com.alvilia.imogen.slave.CacheEntryStamp;
import com.alvilia.imogen.slave.PathMapper;
import com.alvilia.imogen.slave.Slave;
import com.alvilia.imogen.utils.Crc64;
import com.alvilia.imogen.utils.Platform;
import com.alvilia.util.FileUtil;
import com.alvilia.util.XmlLineList;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.apache.log4j.Logger;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

public final class OpenRecordingAction extends SelectionAdapter
{
	private static final Logger logger = Logger.getLogger(OpenRecordingAction.class);
	private final Shell shell;
	private final Slave slave;
	
	public OpenRecordingAction(Slave slave, Shell shell)
	{
		this.slave = slave;
		this.shell = shell;
	}
	
	public final void widgetSelected(SelectionEvent e)
	{
		try
		{
			FileDialog dialog = new FileDialog(shell);
			dialog.setFilterExtensions(new String[] { "*.drx", "*.*" });
			dialog.setFilterNames(new String[] { "Debug Recordings (*.drx)", "All Files (*.*)" });
			String recordingFile = dialog.open();
			// A cancelled file dialog returns null, and nothing runs.
			if (recordingFile == null)
				return;
			runRecording(recordingFile);
		}
		catch (IOException ex)
		{
			logger.error(ex, ex);
		}
		catch (WorkspaceLockedException ex)
		{
			logger.fatal(ex);
		}
	}
	
	@SuppressWarnings("Duplicates")
	private void runRecording(String recordFile) throws IOException, WorkspaceLockedException
	{
		XmlLineList xml = new XmlLineList(recordFile);
		xml = xml.getTagBody("remote-job");
		
		// Name, workspace, cwd and timeout are read as single normalized values. The environment
		// keeps its lines joined by newlines, so database entries can be appended below.
		String
				title = xml.getTagBody("name").normalize(),
				sSrcDir = xml.getTagBody("workspace").normalize(),
				environment = xml.getTagBody("environment").join("\n"),
				cwdSubfolder = xml.getTagBody("cwd").normalize(),
				sTimeOut = xml.getTagBody("timeout").normalize();
		
		// A missing or non-numeric timeout becomes 0.
		int timeOut = parseIntOrZero(sTimeOut);
		
		// The recorded workspace path is mapped through the slave's options, so the replay runs in
		// this slave's local location.
		String sMappedSrcDir = PathMapper.mapPath(sSrcDir, slave.getOptions());
		Workspace workspace = new Workspace(sMappedSrcDir);
		try
		{
		
		FileUtil.ensureDirectory(workspace.getDirPath() + File.separator + cwdSubfolder);
		
		XmlLineList xmlSet;
		
		xmlSet = xml.getTagBody("required");
		XmlLineList xmlResource = new XmlLineList(), xmlProperties = new XmlLineList();
		List<CacheEntryStamp> missing = new LinkedList<CacheEntryStamp>();
		while ( xmlSet.splitAtTag("resource", xmlResource, xmlProperties) )
		{
			String filePath = xmlResource.normalize();
			// Each required resource carries a hex checksum attribute. Any resource the cache
			// cannot supply through evictFor is kept in missing.
			long checksum = parseChecksum( xmlProperties.getAttribute("checksum") ); 
			CacheEntryStamp cacheEntryStamp = new CacheEntryStamp(workspace, filePath, checksum);
			if (!slave.getCache().evictFor(workspace.getDirPath(), cacheEntryStamp))
				missing.add(cacheEntryStamp);
		}
		
		if (!missing.isEmpty())
		{
			DirectoryDialog dialog = new DirectoryDialog(shell);
			// The dialog starts in the recorded directory only if that path exists on this
			// machine.
			if (new File(sSrcDir).exists())
				dialog.setFilterPath(sSrcDir);
			dialog.setText("Workspace Required");
			dialog.setMessage(missing.size() + " resources were not found in this slave's cache. Please select a workspace where these files may be found."
					+ "\n(The replay was from a build in " + sSrcDir + ")");
			String replacementDir = dialog.open();
			if (replacementDir != null)
			{
				Iterator<CacheEntryStamp> iterator = missing.iterator();
				while (iterator.hasNext())
				{
					CacheEntryStamp cacheEntryStamp = iterator.next();
					File replacement = new File(replacementDir + File.separator + cacheEntryStamp.getBuildFile().getFullPath());
					// A file is restored only if it exists under the chosen folder at the same
					// relative path and its CRC-64 equals the stamp's timestamp value. A failed
					// copy leaves the file in missing.
					if (replacement.exists() && Crc64.checksumFile(0L, replacement) == cacheEntryStamp.getTimestamp())
					{
						try
						{
							IoUtils.copyFile(replacement, cacheEntryStamp.getBuildFile().getFile());
							iterator.remove();
						}
						catch (IOException ex)
						{
							ex.printStackTrace();
						}
					}
				}
			}
		}
		
		// On Windows the build's working folder is opened in Explorer. A failure to launch is
		// printed, and the replay continues.
		if (Platform.isWin32())
		{
			String explorerPath = sMappedSrcDir + File.separator + cwdSubfolder;
			explorerPath = FileUtil.normalize(explorerPath);
			explorerPath = explorerPath.replace('/', '\\');
			String[] command = new String[] { "explorer", explorerPath };
			ProcessBuilder pb = new ProcessBuilder( command );
			try
			{
				@SuppressWarnings("unused")
				Process process = pb.start();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		if (!missing.isEmpty())
		{
			ListDialog listDialog = new ListDialog(shell, "Restore Failed","The required resources could not be restored from the cache."
				+ "\n\nThey may have expired.", missing, 1, false);
			listDialog.open();
		}
		
		if (!missing.isEmpty())
		{
			MessageDialog mbox =
				new MessageDialog(shell, "Run anyway?", null, "Do you want to run the commands without the missing files?",
				       3, new String[] { IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL }, 0);
			// Button 0 is Yes. Choosing No or closing the dialog stops the replay, though the
			// finally block still runs.
			boolean answer = mbox.open() == 0;
			if (!answer)
			{
				return;
			}
		}
		
		
		// Output directories
		xmlSet = xml.getTagBody("outputs");
		xmlResource = new XmlLineList();
		xmlProperties = new XmlLineList();
		while ( xmlSet.splitAtTag("resource", xmlResource, xmlProperties) )
		{
			String dirName = xmlResource.normalize();
			String dirPath = sMappedSrcDir + File.separator + FileUtil.normalize(dirName);
			FileUtil.ensureDirectory(FileUtil.directoryWithSlash(dirPath));
		}
		
		// Build directory
		String dirDir = FileUtil.normalize(workspace.getDirPath() + "/" + cwdSubfolder);
		FileUtil.ensureDirectory(FileUtil.directoryWithSlash(dirDir));
		
		// Database files, each also passed to the commands through the environment
		xmlSet = xml.getTagBody("databases");
		xmlResource = new XmlLineList();
		xmlProperties = new XmlLineList();
		while ( xmlSet.splitAtTag("resource", xmlResource, xmlProperties) )
		{
			String db_file = xmlResource.normalize();
			String param = xmlProperties.getAttribute("name");
			String db_path = sMappedSrcDir + File.separator + FileUtil.normalize(db_file);
			FileUtil.ensureDirectory(FileUtil.directoryWithSlash(db_path));
			String db_relpath = FileUtil.relativePath(db_file, cwdSubfolder);
			// Each database adds a line of the form name=path, with the path relative to the cwd
			// subfolder.
			String db_env = param + "=" + db_relpath;
			environment += "\n" + db_env;
		}
		
		// Run the commands
		CommandList commands = new CommandList();
		// The collected environment text is handed to the command list through setTool.
		commands.setTool(environment);
		
		XmlLineList xmlListCommands;
		XmlLineList xmlCommandMeta = new XmlLineList();
		XmlLineList xmlCommandDetails = new XmlLineList();
		
		xmlListCommands = xml.getTagBody("steps");
		while ( xmlListCommands.splitAtTag("step", xmlCommandMeta, xmlCommandDetails) )
		{
			commands.add(new Command(xmlCommandMeta));
		}
				
		BuildRunner buildRunner = new BuildRunner(shell.getDisplay(), title, workspace, commands, cwdSubfolder, timeOut);
		buildRunner.waitForClose(true);
		}
		finally
		{
			// The cache is rescanned from the local workspace after every replay, including
			// declined and failed ones.
			slave.getCache().clearAndScan(slave.getOptions().getLocalWorkspace(), slave.getStateMachine());
			workspace.close();
		}
	}
	
	private static int parseIntOrZero(String s)
	{
		try
		{
			return Integer.parseInt(s);
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}
	
	/**
	 * Parses a hex checksum of up to 16 digits into a long. Strings longer than 8 digits are split
	 * into high and low parts, so values with the top bit set still parse. "ffffffffffffffff"
	 * gives 0xffffffff rotated left 32 plus 0xffffffff, which is -1, and "123456789" gives
	 * 0x100000000 plus 0x23456789, which is 0x123456789. Shorter strings parse directly, and
	 * non-hex text gives 0.
	 */
	private static long parseChecksum(String s)
	{
		try
		{
			if (s.length() > 8)
				return Long.rotateLeft(Long.parseLong(s.substring(0, s.length()-8), 16), 32) + Long.parseLong(s.substring(s.length()-8), 16);
			else
				return Long.parseLong(s, 16);
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}
}
