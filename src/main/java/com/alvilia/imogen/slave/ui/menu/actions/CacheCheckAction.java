/*
 * Checks the integrity of the slave's cache when its menu item is selected. Selection opens a
 * cancellable progress dialog that runs the scan on a worker thread. The scan hashes each cached
 * file and records every file whose CRC-64 does not match its name. Once the dialog closes, the UI
 * thread reads that list and reports corruption, success or cancellation. The slave must be paused
 * first; otherwise the scan throws, and the failure is reported as an error.
 */
package com.alvilia.imogen.slave.ui.menu.actions;

import com.alvilia.imogen.error.BuildException;
import com.alvilia.imogen.slave.Slave;
import com.alvilia.imogen.utils.Crc64;
import com.alvilia.util.FileUtil;
import com.alvilia.util.Formats;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.core.runtime.IProgressMonitor;
import org.apache.log4j.Logger;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Shell;

public final class CacheCheckAction extends SelectionAdapter implements org.eclipse.jface.operation.IRunnableWithProgress
{
	private final Slave slave;
	private final Shell shell;
	private List corruptFiles;
	private Logger logger = Logger.getLogger(CacheCheckAction.class);
	
	public CacheCheckAction(Slave slave, Shell shell)
	{
		this.slave = slave;
		this.shell = shell;
	}
	
	public final void widgetSelected(SelectionEvent e)
	{
		try
		{
			ProgressMonitorDialog dialog = new ProgressMonitorDialog(shell);
			// Forks the scan onto a separate thread and allows cancelling. This call returns only
			// when the scan ends.
			dialog.run(true, true, this);
			// A return code of 1 is the dialog's cancel code, and it is treated here as a
			// cancelled scan.
			boolean completed = dialog.getReturnCode() != 1;
			
			if (completed)
			{
				if (corruptFiles.size() > 0)
				{
					// this shouldn't happen so prompt the failure with an error
					MessageDialog.openConfirm(shell, "Corrupt Files Found!", "There were corrupt files found in the cache! Please tell cache-admin@support.example or post" +
						" on to SHIP!");
				}
				else
				{
					// all ok
					MessageDialog.openInformation(shell, "Cache OK", "All files passed checks.");
				}
			}
			else
			{
				MessageDialog.openInformation(shell, "Scan Cancelled", "The cache integrity check was cancelled.");
			}
		}
		catch (InvocationTargetException ex)
		{
			logger.error(ex, ex);
			MessageDialog.openError(shell, "Cache Check Failed", "The cache integrity check could not be completed: " +
				ex.getTargetException().getMessage());
		}
		catch (InterruptedException ex)
		{
			logger.error(ex, ex);
		}
	}
	
	public final void run(IProgressMonitor monitor)
	{
		if (!slave.isPaused())
			throw new BuildException("Slave must be paused!");
		
		final File[] files = slave.getCache().listFiles();
		
		monitor.beginTask("Validating Cache Contents", files.length);
		
		logger.info("Validating " + files.length + " files (" + Formats.formatBytes(
				slave.getCache().getSize()) + ")");
		
		// A new list is made on each run, so results never mix across scans.
		corruptFiles = new LinkedList();
		
		long totalBytes = 0;
		for (File file : files)
		{
			// Cancelling stops before the next file, and files already found corrupt stay in the
			// list.
			if (monitor.isCanceled())
				break;
			
			long filesize = file.length();
			
			// Each file's name, minus its extension, must equal the lower-case hex CRC-64 of its
			// contents computed from a zero seed.
			long crc64 = Crc64.checksumFile(0L, file);
			String crc64_hex = Long.toHexString(crc64);
			
			if (!crc64_hex.equals(FileUtil.removeExtension(file.getName())))
			{
				logger.warn(file.getName() + " has a checksum of " + crc64_hex);
				// crud, file has gone bad.
				corruptFiles.add(file);
			}
			
			monitor.worked(1);
			
			totalBytes += filesize;
			monitor.setTaskName("Checksummed " + Formats.formatBytes(totalBytes));
		}
	}
}
