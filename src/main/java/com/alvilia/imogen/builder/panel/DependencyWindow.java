/*
 * Opens a child window listing a job's dependencies. A two-column Resource/Version table is filled
 * through a DependencyTable. A button row below it holds a Show All checkbox that drives that
 * table and a Save Report button for the same job. The constructor opens the shell and returns
 * without waiting for it to close.
 */
package com.alvilia.imogen.builder.panel;

import com.alvilia.imogen.builder.job2.Job;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public final class DependencyWindow {
	Shell shell;
	
	public DependencyWindow(final Shell parentShell, final Job theJob) {

		shell = new Shell(parentShell);
		shell.setText(new StringBuilder("Dependencies of ").append(theJob.getName()).toString());
		// Reuses the parent's icons so the window matches the application.
		shell.setImages(parentShell.getImages());
		final GridLayout shellLayout = new GridLayout();
		shellLayout.numColumns = 1;
		shell.setLayout(shellLayout);
		
		final Table table = new Table(shell, SWT.BORDER);
		// The table fills the height and grabs spare width; the button row below only stretches
		// horizontally.
		table.setLayoutData(new GridData(GridData.FILL_VERTICAL | GridData.HORIZONTAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL));
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		final TableColumn fileColumn = new TableColumn(table, SWT.CENTER);
		fileColumn.setResizable(true);
		fileColumn.setText("Resource");
		fileColumn.setWidth(240);
		final TableColumn versionColumn = new TableColumn(table, SWT.CENTER);
		versionColumn.setResizable(true);
		versionColumn.setText("Version");
		versionColumn.setWidth(240);
		versionColumn.setAlignment(SWT.CENTER);
		// Created after both columns are defined, so it gets a table with Resource and Version
		// already in place.
		final DependencyTable dependencyTable = new DependencyTable(table, theJob);
		
		/* Button row: show-all toggle, spacer and report saving. */
		final Composite buttonRow = new Composite(shell, SWT.NONE);
		buttonRow.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL));
		final GridLayout buttonRowLayout = new GridLayout();
		// Three cells: checkbox, a spacer that grabs the extra width, and a 120-pixel button. This
		// pushes Save Report to the right edge.
		buttonRowLayout.numColumns = 3;
		buttonRow.setLayout(buttonRowLayout);
		final Button showAll = new Button(buttonRow, SWT.FLAT | SWT.CHECK);
		showAll.setText("Show All");
		showAll.addSelectionListener(new CheckboxToggleListener(this, dependencyTable, showAll));
		final Label spacer = new Label(buttonRow, SWT.NONE);
		spacer.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL));
		
		final Button saveReport = new Button(buttonRow, SWT.FLAT);
		final GridData buttonLayoutData = new GridData();
		buttonLayoutData.widthHint = 120;
		saveReport.setLayoutData(buttonLayoutData);
		saveReport.setText("Save Report...");
		saveReport.addSelectionListener(new SaveDependenciesListener(this, theJob));
		
		
		// Opened only after every widget is built, so the first layout includes them all.
		shell.open();
	}
}
