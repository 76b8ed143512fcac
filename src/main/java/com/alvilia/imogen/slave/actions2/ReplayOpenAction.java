/*
 * Replays a recorded remote job on this slave. The user picks a .drx recording; loadReplay reads
 * its remote-job node, maps the recorded workspace to a local path and restores each required
 * resource from the slave cache by checksum. Resources the cache lacks can be copied from a
 * directory the user chooses, but only if their checksums match. On Windows the working directory
 * then opens in Explorer. If resources are still missing, the user sees them and may stop.
 * Otherwise output directories are created and ExecuteJob runs the recorded steps, after which the
 * cache, mapped drive and workspace are torn down.
 */
package com.alvilia.imogen.slave.actions2;

import com.alvilia.collect.PathUtils;
import com.alvilia.collect.StringList;
import com.alvilia.imogen.StepList;
import com.alvilia.imogen.Tool;
import com.alvilia.imogen.Workspace;
import com.alvilia.imogen.builder.dependencies.ExecuteJob;
import com.alvilia.imogen.builder.dependencies.ItemListDialog;
import com.alvilia.imogen.exceptions.BuildException;
import com.alvilia.imogen.exceptions.ImogenException;
import com.alvilia.imogen.io.StreamUtils;
import com.alvilia.imogen.slave.DriveMapper;
import com.alvilia.imogen.slave.Slave;
import com.alvilia.imogen.slave.WorkerSlot;
import com.alvilia.imogen.utils.Crc64;
import com.alvilia.imogen.utils.Platform;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.a.a.c.q;
import org.a.a.c.w;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

public final class ReplayOpenAction extends SelectionAdapter {
    private static final org.apache.log4j.h logger = org.apache.log4j.h.a(ReplayOpenAction.class);
    private final Shell shell;
    private final Slave slave;

    public ReplayOpenAction(Slave slave, Shell shell) {
        this.slave = slave;
        this.shell = shell;
    }

    public final void widgetSelected(SelectionEvent event) {
        try {
            FileDialog dialog;
            (dialog = new FileDialog(this.shell)).setFilterExtensions(new String[]{"*.drx", "*.*"});
            dialog.setFilterNames(new String[]{"Debug Recordings (*.drx)", "All Files (*.*)"});
            String path;
            // FileDialog.open returns null when the user dismisses the dialog, so nothing is
            // loaded.
            if ((path = dialog.open()) == null) {
                return;
            }

            this.loadReplay(path);
        } catch (IOException e) {
            logger.b(e, e);
        } catch (ImogenException e) {
            logger.c(e);
        } catch (BuildException e) {
            logger.c(e);
        }

    }

    /**
     * Parsing and drive mapping happen before the try, so the finally teardown runs only once the
     * Workspace object exists.
     */
    private void loadReplay(String path) throws IOException, ImogenException, BuildException {
        StringList document;
        StringList job = (document = new StringList(path)).getChild("remote-job");
        String name = job.getChild("name").getValue();
        String workspacePath = job.getChild("workspace").getValue();
        String environment = job.getChild("environment").join("\n");
        String cwd = job.getChild("cwd").getValue();
        // A missing or non-numeric timeout becomes 0.
        int timeout = parseIntOrZero(job.getChild("timeout").getValue());
        // Every later path is built from mappedPath or workspace.getWorkspacePath(), not from the
        // recorded workspacePath.
        String mappedPath = DriveMapper.mapWorkspace(this.slave.getConfiguration().getLocalWorkspace(), workspacePath, this.slave.getConfiguration());
        Workspace workspace = new Workspace(mappedPath);
        try {
        PathUtils.createDirectories(workspace.getWorkspacePath() + File.separator + cwd);
        StringList required = job.getChild("required");
        List missing = new LinkedList();
        StringList resource = new StringList();
        StringList resourceAttributes = new StringList();

        // Each pass fills resource and resourceAttributes for the next resource child, and their
        // values are read before the following call.
        while (required.next("resource", resource, resourceAttributes)) {
            String resourcePath = resource.getValue();
            String checksumText = resourceAttributes.getAttribute("checksum");
            long checksum = parseChecksum(checksumText);
            WorkerSlot slot = new WorkerSlot(workspace, resourcePath, Long.valueOf(checksum));
            // A slot the cache cannot restore is queued in missing for the directory search below.
            if (!this.slave.getCache().restore(workspace.getWorkspacePath(), slot)) {
                missing.add(slot);
            }
        }

        if (!missing.isEmpty()) {
            DirectoryDialog directoryDialog;
            (directoryDialog = new DirectoryDialog(this.shell)).setFilterPath(workspacePath);
            directoryDialog.setText("Workspace Required");
            directoryDialog.setMessage(missing.size() + " resources were not found in this slave\'s cache. Please select a workspace where these files may be found.\n(The replay was from a build in " + workspacePath + ")");
            String searchPath;
            // If the user cancels the directory dialog, every slot stays in missing.
            if ((searchPath = directoryDialog.open()) != null) {
                Iterator iterator = missing.iterator();

                while (iterator.hasNext()) {
                    WorkerSlot slot = (WorkerSlot) iterator.next();
                    File file;
                    long fileChecksum;
                    // Only files whose checksum matches the recorded one are copied back.
                    if ((file = new File(searchPath + File.separator + slot.getEntry().getRelativePath())).exists() && (fileChecksum = Crc64.updateFile(0L, file)) == slot.getJobId().longValue()) {
                        try {
                            StreamUtils.copyFile(file, slot.getEntry().getFile());
                            // Removing through the iterator leaves missing holding only unresolved
                            // slots; a copy that throws keeps its slot.
                            iterator.remove();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        if (Platform.isWindows()) {
            // Explorer gets a normalized path with backslash separators. A launch failure is only
            // printed and the replay continues. Other platforms open nothing.
            String[] command = new String[]{"explorer", PathUtils.normalizePath(mappedPath + File.separator + cwd).replace('/', '\\')};
            ProcessBuilder builder = new ProcessBuilder(command);

            try {
                builder.start();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Lists the slots that neither the cache nor the directory search could restore, before
        // the user is asked whether to continue.
        if (!missing.isEmpty()) {
            ItemListDialog failedDialog;
            (failedDialog = new ItemListDialog(this.shell, "Restore Failed", "The required resources could not be restored from the cache.\n\nThey may have expired.", missing, 1, false)).open();
        }

        if (!missing.isEmpty()) {
            Shell parent = this.shell;
            q runDialog;
            // Anything but the first (yes) button aborts the replay.
            if ((runDialog = new q(parent, "Run anyway?", null, "Do you want to run the commands without the missing files?", 3, new String[]{w.c, w.d}, 0)).b() != 0) {
                return;
            }
        }

        StringList outputs = job.getChild("outputs");
        StringList output = new StringList();
        StringList outputAttributes = new StringList();

        // Prepares the directory of each recorded output under the mapped workspace before any
        // step runs.
        while (outputs.next("resource", output, outputAttributes)) {
            String outputPath = output.getValue();
            PathUtils.ensureDirectory(mappedPath + File.separator + PathUtils.directoryWithSlash(outputPath));
        }

        PathUtils.ensureDirectory(PathUtils.directoryWithSlash(workspace.getWorkspacePath() + "/" + cwd));
        StepList steps;
        (steps = new StepList()).setTool(environment);
        StringList stepNodes = job.getChild("steps");
        StringList step = new StringList();
        StringList stepAttributes = new StringList();

        while (stepNodes.next("step", step, stepAttributes)) {
            steps.add(new Tool(step));
        }

        ExecuteJob executeJob;
        (executeJob = new ExecuteJob(this.shell.getDisplay(), name, workspace, steps, cwd, timeout)).execute(true);
        } finally {
        // Every exit path, including the declined one, runs the same teardown.
        this.slave.getCache().cleanup(this.slave.getConfiguration().getLocalWorkspace());
        DriveMapper.unmapDrive(this.slave.getConfiguration().getMapDrive());
        workspace.close2();
        }
    }

    /**
     * Returns 0 for null or non-numeric text, and for values outside int range, since
     * Integer.parseInt rejects these with NumberFormatException.
     */
    private static int parseIntOrZero(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // Hex checksum; digits beyond the last eight form the upper 32 bits.
    private static long parseChecksum(String text) {
        try {
            // Up to eight hex digits fit a positive long directly. Longer text is split, so a
            // sixteen-digit value with its top bit set, which Long.parseLong would reject, is
            // still read as a full 64-bit value.
            if (text.length() <= 8) {
                return Long.parseLong(text, 16);
            } else {
                long low = Long.parseLong(text.substring(text.length() - 8), 16);
                long high = Long.parseLong(text.substring(0, text.length() - 8), 16);
                // Example: for "1234567890", low is 0x34567890 and high is 0x12; rotating high by
                // 32 gives 0x1200000000, so the sum is 0x1234567890. For "ffffffff00000001" the
                // result is 0xffffffff00000001.
                return Long.rotateLeft(high, 32) + low;
            }
        } catch (NumberFormatException e) {
            // Empty or non-hex text yields 0.
            return 0L;
        }
    }
}
