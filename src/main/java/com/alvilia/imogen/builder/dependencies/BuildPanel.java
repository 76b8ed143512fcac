/*
 * Table view of BuildTask rows taken from a CurrentTaskHolder, shown in two columns: a status icon
 * column and a Phase column with each task's string form. The constructor loads five status icons
 * up front and keeps them in package-visible fields. createColumns supplies the column layout.
 */
package com.alvilia.imogen.builder.dependencies;

import com.alvilia.imogen.builder.export.BuildTask;
import com.alvilia.imogen.builder.export.CurrentTaskHolder;
import com.alvilia.imogen.ui.ColumnSpec;
import com.alvilia.imogen.ui.Images;
import com.alvilia.imogen.ui.ObservableTableView;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

public final class BuildPanel extends ObservableTableView
{
	CurrentTaskHolder       model2;

	Image                   succeededIcon;

	Image                   failedIcon;

	Image                   waitingIcon;

	Image                   buildingIcon;

	Image                   skipIcon;

	public BuildPanel( final Composite parent, final CurrentTaskHolder model, final int style )
	{
		super( parent, model, style, BuildTask.class );

		model2 = model;

		succeededIcon =  Images.load( "tick.png" );
		failedIcon =  Images.load( "exclamation.png" );
		waitingIcon =  Images.load( "hourglass.png" );
		buildingIcon =  Images.load( "lightning.png" );
		skipIcon = Images.load( "control_fastforward.png" );

	}

	@Override
	protected final ColumnSpec[] createColumns()
	{
		final ColumnSpec result[] = new ColumnSpec[2];

		// The empty header and a width of 24 size this column for an icon rather than text.
		result[0] = new StatusColumn2( this, "", 24 );
		result[1] = new ToStringColumn( this, "Phase", 160 );

		return result;
	}
}
