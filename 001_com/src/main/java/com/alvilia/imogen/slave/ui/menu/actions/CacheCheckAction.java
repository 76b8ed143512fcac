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

import org.a.a.c.g;
import org.a.a.c.w;
import org.a.b.a.i;
import org.apache.log4j.h;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Shell;

public final class CacheCheckAction extends SelectionAdapter implements org.a.a.g.c
{
	private final Slave slave;
	private final Shell shell;
	private List corruptFiles;
	private h logger = h.a(CacheCheckAction.class);
	
	public CacheCheckAction(Slave slave, Shell shell)
	{
		this.slave = slave;
		this.shell = shell;
	}
	
	public final void widgetSelected(SelectionEvent e)
	{
		try
		{
			g dialog = new g(shell);
			dialog.a(true, true, this);
			boolean completed = dialog.w() != 1;
			
			if (completed)
			{
				if (corruptFiles.size() > 0)
				{
					// this shouldn't happen so prompt the failure with an error
					w.a(shell, "Corrupt Files Found!", "There were corrupt files found in the cache! Please tell cache-admin@support.example or post" +
						" on to SHIP!");
				}
				else
				{
					// all ok
					w.c(shell, "Cache OK", "All files passed checks.");
				}
			}
			else
			{
				w.c(shell, "Scan Cancelled", "The cache integrity check was cancelled.");
			}
		}
		catch (InvocationTargetException ex)
		{
			logger.b(ex, ex);
		}
		catch (InterruptedException ex)
		{
			logger.b(ex, ex);
		}
	}
	
	public final void a(i monitor)
	{
		if (!slave.isPaused())
			throw new BuildException("Slave must be paused!");
		
		final File[] files = slave.getCache().getFiles();
		
		monitor.a("Validating Cache Contents", files.length);
		
		logger.d("Validating " + files.length + " files (" + Formats.formatBytes(
				slave.getCache().getSize()) + ")");
		
		corruptFiles = new LinkedList();
		
		long totalBytes = 0;
		for (File file : files)
		{
			if (monitor.b())
				break;
			
			long filesize = file.length();
			
			long crc64 = Crc64.checksumFile(0L, file);
			String crc64_hex = Long.toHexString(crc64);
			
			if (!crc64_hex.equals(FileUtil.stripExtension(file.getName())))
			{
				logger.e(file.getName() + " has a checksum of " + crc64_hex);
				// crud, file has gone bad.
				corruptFiles.add(file);
			}
			
			monitor.a(1);
			
			totalBytes += filesize;
			monitor.a("Checksummed " + Formats.formatBytes(totalBytes));
		}
	}
}
