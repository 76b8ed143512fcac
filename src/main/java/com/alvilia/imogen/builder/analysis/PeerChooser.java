/*
 * Opens a window listing known hosts in two tables, hosts with worker slots above the execute
 * button and hosts without below it. Both tables show PeerList views of the WorkerPool's host
 * registry, which a Recruiter is asked to fill by pinging coordinators. Package-visible fields let
 * the selection and dispose handlers reach the lists, button and peer list. launchSelected starts
 * a CommandJob for each entry in peerList and then closes the window.
 */
package com.alvilia.imogen.builder.analysis;

import com.alvilia.imogen.builder.BuildManager;
import com.alvilia.imogen.builder.job2.Job;
import com.alvilia.imogen.builder.panel.CommandJob;
import com.alvilia.imogen.builder.remote.RemoteWorker;
import com.alvilia.imogen.builder.remote.Recruiter;
import com.alvilia.imogen.builder.remote.WorkerInfo;
import com.alvilia.imogen.builder.remote.WorkerPool;
import com.alvilia.imogen.builder.remote.WorkerSettings;
import com.alvilia.imogen.ui.Images;
import com.alvilia.util.Formats;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Manages locating, selecting and using remote peers.
 */
public final class PeerChooser
{
  private Job job;

  Recruiter peerManager;

  WorkerPool peerModel;

  private BuildManager builder;

  private Shell shell;

  PeerList availableList;

  private PeerTableBase availableTable;

  PeerList unavailableList;

  private PeerTableBase unavailableTable;

  Button executeButton;

  protected List peerList;

  /**
   * @param builder  the build manager.
   * @param job      the job to run remotely.
   */
  public PeerChooser(BuildManager builder, Job job)
  {
    this.builder = builder;
    this.job = job;
    peerModel = new WorkerPool(builder, 0);
    shell = new Shell(Display.getDefault());
    shell.setText("Choose Slaves");
    shell.setImage(Images.getImogenIcon16());
    shell.setLayout(new GridLayout(1, false));
    new Label(shell, SWT.NULL).setText("Select Slaves To Execute On:");
    // Both lists watch the same host registry: true holds hosts with worker slots, false the
    // rest.
    availableList = new PeerList(peerModel.getFactory(), true);
    // Multi-select with full-row selection, so several peers can be chosen for one launch.
    availableTable = new ExpandingBrowser(this, shell, SWT.MULTI | SWT.BORDER
      | SWT.FULL_SELECTION, availableList);
    availableTable.getControl().setLayoutData(new GridData(GridData.FILL_BOTH));
    availableTable.addSelectionChangedListener(new StateChangeHandler(this));
    executeButton = new Button(shell, SWT.PUSH);
    executeButton.setText("Execute Remotely...");
    executeButton.setToolTipText(
      "Launch the job on the slaves selected above");
    executeButton.addSelectionListener(new SelectionHandler(this));
    // Starts disabled, so no launch is possible until a selection handler turns it on.
    executeButton.setEnabled(false);
    new Label(shell, SWT.NULL).setText("Not Applicable:");
    unavailableList = new PeerList(peerModel.getFactory(), false);
    // This table has no SWT.MULTI, so it allows at most one selection.
    unavailableTable = new FlatBrowser(this, shell, SWT.BORDER,
        unavailableList);
    unavailableTable.getControl().setLayoutData(new GridData(GridData.FILL_BOTH));

    // The only tool handed to the recruiter is this job's tool.
    TreeSet tools = new TreeSet();
    tools.add(job.getTool());

    try
    {
      WorkerSettings settings = new WorkerSettings();
      settings.setLimit(100);
      settings.setFlag(true);
      peerManager = new Recruiter(peerModel, settings);
    }
    catch (IOException e)
    {
      org.eclipse.jface.dialogs.MessageDialog.openError(null, "Error Finding Peers",
        Formats.stackTraceToString(e));
      shell.dispose();
      return;
    }

    Iterator i = peerModel.getFactory().getHosts().iterator();

    while (i.hasNext())
    {
      WorkerInfo item = (WorkerInfo)i.next();
      // Every host already in the registry has its message cleared before coordinators are
      // pinged.
      item.setLabel(null);
    }

    peerManager.setTools(tools);
    peerManager.setWorkerLimit(60000L);
    // Ping only after tools and the worker limit are set, so the recruiter uses them from the
    // start.
    peerManager.pingCoordinators();
    builder.getScheduler().resume();
    // Registered only on the success path; the early-return path disposes the shell without it.
    shell.addDisposeListener(new DisposeHandler(this, builder));
    shell.open();
  }

  /**
   * Launches a {@link CommandJob} for each remote worker in the peer list,
   * then closes the chooser.
   */
  public final void launchSelected()
  {
    // peerList is never assigned in this class; it must be set before this runs.
    Iterator i = peerList.iterator();

    while (i.hasNext())
    {
      WorkerInfo item = (WorkerInfo)i.next();
      RemoteWorker remote = (RemoteWorker)item.getFirstTask();

      // Workers whose first task is null get no job.
      if (remote != null)
      {
        new CommandJob(shell.getDisplay(), builder, remote, job);
      }
    }

    // Closed only after every job has been started.
    shell.dispose();
  }

}
