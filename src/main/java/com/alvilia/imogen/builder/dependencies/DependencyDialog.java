/*
 * Builds and opens a non-modal child window that lists the dependencies of one build job in a
 * two-column table of resources and versions. The finished table is handed with the job to
 * WorkerVersionTreeModel, which fills it. A bottom row holds a "Show All" toggle, wired to that
 * model through CheckboxSelectionListener, and a "Save Report..." button, wired to
 * DependencyReportAction with the job. The constructor does all the work and ends by opening the
 * shell, so creating the object is enough to show the window.
 */
package com.alvilia.imogen.builder.dependencies;

import com.alvilia.imogen.builder.jobs.BuildJob;

import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public final class DependencyDialog {
    /**
     * The dialog's own shell, a child of the shell passed in; the listeners are built with this
     * DependencyDialog and can reach it here.
     */
    Shell shell;

    public DependencyDialog(Shell shell, BuildJob job) {
        // Parenting on the caller's shell is also what lets the following lines copy its window
        // icons.
        this.shell = new Shell(shell);
        this.shell.setText("Dependencies of " + job.getLabel());
        this.shell.setImages(shell.getImages());
        GridLayout layout = new GridLayout();
        layout.numColumns = 1;
        this.shell.setLayout(layout);
        Table table = new Table(this.shell, 2048);
        table.setLayoutData(new GridData(1808));
        table.setLinesVisible(true);
        table.setHeaderVisible(true);
        TableColumn resourceCol = new TableColumn(table, 16777216);
        resourceCol.setResizable(true);
        resourceCol.setText("Resource");
        resourceCol.setWidth(240);
        TableColumn versionCol = new TableColumn(table, 16777216);
        versionCol.setResizable(true);
        versionCol.setText("Version");
        versionCol.setWidth(240);
        versionCol.setAlignment(16777216);
        // The model is created only after both columns exist, because it receives the finished
        // table.
        WorkerVersionTreeModel model = new WorkerVersionTreeModel(table, job);
        Composite compBottom = new Composite(this.shell, 0);
        compBottom.setLayoutData(new GridData(768));
        GridLayout layoutButtons = new GridLayout();
        // Three cells hold the toggle, a filler label between them, and the save button with a 120
        // pixel width hint.
        layoutButtons.numColumns = 3;
        compBottom.setLayout(layoutButtons);
        Button expandAll = new Button(compBottom, 8388640);
        expandAll.setText("Show All");
        expandAll.addSelectionListener(new CheckboxSelectionListener(this, model, expandAll));
        Label labelFill = new Label(compBottom, 0);
        labelFill.setLayoutData(new GridData(768));
        Button saveButton = new Button(compBottom, 8388608);
        GridData saveData = new GridData();
        saveData.widthHint = 120;
        saveButton.setLayoutData(saveData);
        saveButton.setText("Save Report...");
        saveButton.addSelectionListener(new DependencyReportAction(this, job));
        this.shell.open();
    }
}
