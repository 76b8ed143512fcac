/*
 * Saves a replayable debug recording of one job to a file the user picks. A save dialog asks for
 * the path, a RemoteJobWriter built from the builder's context and the job writes the file, and a
 * dialog then reports success or failure.
 */
package com.alvilia.imogen.builder.menu;

import com.alvilia.imogen.builder.RemoteJobWriter;
import com.alvilia.imogen.builder.job2.Job;
import com.alvilia.util.Formats;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Menu;

final class SaveRecordingAction extends SelectionAdapter {
	private JobMenu owner;
	private final Menu menu;
	private final Job source;

	SaveRecordingAction(JobMenu jobMenu, Menu menu, Job job) {
		owner = jobMenu;
		this.menu = menu;
		source = job;
	}

	public final void widgetSelected(SelectionEvent event) {
		FileDialog dialog = new FileDialog(menu.getShell(), SWT.SAVE);
		// Extensions and filter names pair by index, so the first filter shows *.drx files under
		// the name "Debug Recordings (*.drx)".
		dialog.setFilterExtensions(new String[] { "*.drx", "*.*" });
		dialog.setFilterNames(new String[] { "Debug Recordings (*.drx)", "All Files (*.*)" });
		String filepath;
		// A null path means the dialog was cancelled, and nothing is written.
		if ((filepath = dialog.open()) != null)
			try {
				RemoteJobWriter writer = new RemoteJobWriter(owner.builder.getContext(), null, source);
				writer.saveTo(null, filepath);
				org.eclipse.jface.dialogs.MessageDialog.openInformation(menu.getShell(), "Recording Saved", new StringBuilder("The replayable debug recording file has been saved as ").append(filepath).append(".\n\nThis can be replayed by slaves (you will need to pause the slave first).").toString());
			}
			catch (Exception x) {
				// Any exception from building or saving the recording is printed and is also shown
				// with its full stack trace, so the user sees the cause without a console.
				x.printStackTrace();
				org.eclipse.jface.dialogs.MessageDialog.openError(menu.getShell(), "Error Saving Recording", new StringBuilder("An error occurred saving the debug recording (DRX):\n\n").append(Formats.stackTraceToString(x)).toString());
			}
	}

}
