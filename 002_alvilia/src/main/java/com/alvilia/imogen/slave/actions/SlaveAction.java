/*
 * Base for menu actions that apply one operation to a list of hosts. runWithProgress wraps the
 * action in a SlaveTask, whose a method calls applyToSlave once per entry of slaves, and passes
 * that task to a dialog built on the shell.
 */
package com.alvilia.imogen.slave.actions;

import com.alvilia.imogen.slave.HostInfo;

import java.util.List;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.widgets.Shell;

public abstract class SlaveAction extends SelectionAdapter {

	/** The shell to hang the progress monitor from */
	private Shell shell;
	/** The slaves to work on */
	List slaves;

	public SlaveAction(Shell shell, List slaves) {
		this.shell = shell;
		this.slaves = slaves;
	}

	abstract void applyToSlave(org.a.c.b.e monitor, HostInfo p);
	
	protected final void runWithProgress(String title) {
		try {
			org.a.a.c.f dia = new org.a.a.c.f(shell);
			dia.a(false, true, new SlaveTask(this, title));
		} catch (Exception x) {
			x.printStackTrace();
		}
	}

	final Shell getShell() {
		return shell;
	}
}
