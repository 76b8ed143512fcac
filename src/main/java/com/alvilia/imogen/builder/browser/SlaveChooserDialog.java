package com.alvilia.imogen.builder.browser;

import com.alvilia.imogen.builder.BuildSession;
import com.alvilia.imogen.builder.jobs.BuildJob;
import com.alvilia.imogen.builder.slaves.FinderConfig;
import com.alvilia.imogen.builder.slaves.WorkerFinder;
import com.alvilia.imogen.builder.slaves.WorkerPool;
import com.alvilia.imogen.slave.monitor.SlaveAction;
import com.alvilia.imogen.slave.monitor.SlaveMonitorWindow;
import com.alvilia.util.ExceptionUtils;

import java.io.IOException;
import java.util.TreeSet;

import org.a.a.c.q;
import org.eclipse.swt.widgets.Display;

/**
 * A dialog for executing a job on any slave running the appropriate tool set.
 *
 */
public final class SlaveChooserDialog extends SlaveMonitorWindow {

	/** The job we'll be executing. */
	private BuildJob subject;

	/** Finds slave peers. */
	WorkerFinder peerFinder;

	/** The worker pool. */
	WorkerPool peerPool;

	/** The project. */
	private BuildSession project;

	/**
	 * Instantiates a new slave chooser dialog.
	 * 
	 * @param display
	 *            the display
	 * @param session
	 *            the session
	 * @param job
	 *            the job
	 */
	public SlaveChooserDialog(Display display, BuildSession session, BuildJob job) {
		super(display, "Choose Slave(s)");

		this.project = session;
		this.subject = job;
		// Only the job's category is offered, so the finder looks for slaves with that one tool
		// set.
		TreeSet pkgNames = new TreeSet();
		pkgNames.add(job.getCategory());
		this.peerPool = new WorkerPool(session, 0);
		try {
			FinderConfig config = new FinderConfig();
			config.setMaxHosts(100);
			config.setSendExcuses(true);
			// The pool must exist first, since the finder is built on it.
			this.peerFinder = new WorkerFinder(this.peerPool, config);
		} catch (IOException x) {
			// On failure the rest is skipped: the job queue is not started and no shutdown
			// listener is added, so nothing here is left for disposal to stop.
			q.b(null, "Error Finding Peers", ExceptionUtils.describeException(x));
			return;
		}
		this.peerFinder.setToolSets(pkgNames);
		this.peerFinder.setJobLimit(60000L);
		this.peerFinder.pingCoordinators();
		// Started only after the finder is set up. ShutdownListener stops the queue again when the
		// shell is disposed.
		session.getJobQueue().start();
		this.shell.addDisposeListener(new ShutdownListener(this, session));
		this.viewer.setFilter(new ActiveSlaveFilter(this));
	}

	@Override
	public final void loadActions() {
		// Execute comes before Ping.
		this.actions = new SlaveAction[2];
		this.actions[0] = new ExecuteAction(this);
		this.actions[1] = new PingAction(this);
	}

	/**
	 * Returns the job to execute.
	 * 
	 * @return the build job
	 */
	public final BuildJob refresh() {
		return this.subject;
	}

	/**
	 * Gets the project.
	 * 
	 * @return the project
	 */
	public final BuildSession getProject() {
		return this.project;
	}

	/**
	 * Gets the display.
	 * 
	 * @return the display
	 */
	public final Display getDisplay() {
		return this.shell.getDisplay();
	}
}
