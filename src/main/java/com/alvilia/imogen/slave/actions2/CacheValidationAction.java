/*
 * Checks every file in the slave's cache against the checksum its name encodes, and reports the
 * result in dialogs. Selecting the menu item runs the scan in run(...) under a JFace progress
 * dialog on a worker thread. run fills corruptFiles, and widgetSelected reads it once the dialog
 * returns. The scan refuses to start unless the slave is paused, and the user can cancel it
 * between files.
 */
package com.alvilia.imogen.slave.actions2;

import com.alvilia.util.Formats;
import com.alvilia.collect.PathUtils;
import com.alvilia.imogen.error.BuildException;
import com.alvilia.imogen.slave.Slave;
import com.alvilia.imogen.utils.Crc64;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Shell;

public final class CacheValidationAction extends SelectionAdapter implements org.eclipse.jface.operation.IRunnableWithProgress {
    private final Slave slave;
    private final Shell shell;
    /**
     * Raw list of File objects that failed the check; each scan replaces it with a new list, so
     * results never carry over between runs.
     */
    private List corruptFiles;
    private org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(CacheValidationAction.class);

    public CacheValidationAction(Slave slave, Shell shell) {
        this.slave = slave;
        this.shell = shell;
    }

    public final void widgetSelected(SelectionEvent event) {
        try {
            org.eclipse.jface.dialogs.ProgressMonitorDialog progressDialog;
            (progressDialog = new org.eclipse.jface.dialogs.ProgressMonitorDialog(this.shell)).run(true, true, this);
            // 1 is JFace Window.CANCEL, so a cancelled scan is reported as cancelled and whatever
            // corruptFiles gathered is not shown.
            if (progressDialog.getReturnCode() == 1) {
                MessageDialog.openInformation(this.shell, "Scan Cancelled", "The cache integrity check was cancelled.");
                return;
            }

            // corruptFiles is assigned only by the scan in run(...), which the progress dialog runs
            // before this point.
            if (this.corruptFiles.size() > 0) {
                MessageDialog.openConfirm(this.shell, "Corrupt Files Found!", "There were corrupt files found in the cache! Please tell cache-support@tools.example or post on to SHIP!");
            } else {
                MessageDialog.openInformation(this.shell, "Cache OK", "All files passed checks.");
            }
        } catch (InvocationTargetException e) {
            this.logger.error(e, e);
            MessageDialog.openError(this.shell, "Cache Check Failed", "The cache integrity check could not be completed: " + e.getTargetException().getMessage());
        } catch (InterruptedException e) {
            this.logger.error(e, e);
        }

    }

    public final void run(org.eclipse.core.runtime.IProgressMonitor monitor) {
        if (!this.slave.isPaused()) {
            throw new BuildException("Slave must be paused!");
        }

        File[] files = this.slave.getCache().listFiles();
        monitor.beginTask("Validating Cache Contents", files.length);
        this.logger.info("Validating " + files.length + " files (" + Formats.formatBytes(this.slave.getCache().getSize()) + ")");
        this.corruptFiles = new LinkedList();
        long checkedBytes = 0L;
        int count = files.length;

        for(int index = 0; index < count; ++index) {
            File file = files[index];
            // Leaves the loop when monitor.isCanceled() returns true. corruptFiles then holds only the
            // files checked so far.
            if (monitor.isCanceled()) {
                break;
            }

            String checksumHex;
            // Cache files are named after their checksum.
            if (!(checksumHex = Long.toHexString(Crc64.updateFile(0L, file))).equals(PathUtils.stripExtension(file.getName()))) {
                this.logger.warn(file.getName() + " has a checksum of " + checksumHex);
                this.corruptFiles.add(file);
            }

            monitor.worked(1);
            // Byte totals only feed the task label; the progress bar counts files.
            checkedBytes += file.length();
            monitor.setTaskName("Checksummed " + Formats.formatBytes(checkedBytes));
        }

    }
}
