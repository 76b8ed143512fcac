/*
 * Column table that lists build jobs in six columns: state, job name, reason, what it waits for,
 * time taken and result. It keeps a BuildRunner from the builder package and four icons loaded at
 * construction in package-private fields, and each column class is handed this table. A context
 * menu handler is built on the table without being stored.
 */
package com.alvilia.imogen.builder.panel;

import com.alvilia.imogen.builder.BuildRunner;
import com.alvilia.imogen.builder.job2.BuildJob;
import com.alvilia.imogen.ui.ColumnDefinition;
import com.alvilia.imogen.ui.ColumnTable;
import com.alvilia.imogen.ui.ContextMenuHandler;
import com.alvilia.imogen.ui.Images;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

public final class JobTable
    extends ColumnTable
{
  BuildRunner runner;
  Image tickIcon;
  Image alertIcon;
  Image waitIcon;
  Image lightningIcon;
  
  public JobTable(Composite parent, BuildRunner runner)
  {
    super(parent, SWT.FULL_SELECTION);
    this.runner = runner;
    setUseHashlookup(true);
    this.tickIcon = Images.loadImage("tick.png");
    this.alertIcon = Images.loadImage("exclamation.png");
    this.waitIcon = Images.loadImage("hourglass.png");
    this.lightningIcon = Images.loadImage("lightning.png");
    new ContextMenuHandler(this);
  }
  
  @Override
  protected final ColumnDefinition[] createColumns()
  {
    return new ColumnDefinition[] { new StateColumn(this, " ", 24), new CommandNameColumn(this, "Job", 240), new DescriptionColumn(this, "Reason", 220), new DependencyColumn(this, "Waiting For", 100), new TimestampColumn(this, "Time Taken", 100), new ResultColumn(this, "Result", 100) };
  }
  
  @Override
  protected final Object[] getItems()
  {
    // getInput() must hold BuildJob elements; toArray(new BuildJob[0]) throws ArrayStoreException for
    // anything else. An empty list gives an empty array.
    List list = (List)getInput();
    return (BuildJob[])list.toArray(new BuildJob[0]);
  }
}
