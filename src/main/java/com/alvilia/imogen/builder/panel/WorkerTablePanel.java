/*
 * Column table that lists the hosts of a HostRegistry, one row per host, across nine columns. It
 * loads three status images once and attaches a context menu handler to itself.
 */
package com.alvilia.imogen.builder.panel;

import com.alvilia.imogen.builder.remote.HostRegistry;
import com.alvilia.imogen.builder.remote.WorkerInfo;
import com.alvilia.imogen.ui.ColumnDefinition;
import com.alvilia.imogen.ui.ColumnTable;
import com.alvilia.imogen.ui.ContextMenuHandler;
import com.alvilia.imogen.ui.Images;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

public final class WorkerTablePanel extends ColumnTable
{
	Image pendingIcon;
	Image runningIcon;
    Image errorIcon;
    private HostRegistry workerRegistry;

	public WorkerTablePanel(HostRegistry registry, Composite parent, int style)
	{
		super(parent, style);
        this.workerRegistry = registry;

		// Loaded once here and kept on package-visible fields for the lifetime of the table.
		pendingIcon = Images.loadImage("hourglass.png");
        runningIcon = Images.loadImage("lightning.png");
        errorIcon = Images.loadImage("error.png");

        // The handler is built with this table and not kept in a field.
        new ContextMenuHandler(this);
	}

	@Override
	protected final ColumnDefinition[] createColumns()
    {
    	// Each column is given its own width; the first column has an empty title and is 32 wide.
    	return new ColumnDefinition[] {
			new IconColumn(this, "", 32, false),
            new ParentColumn(this, "Address", 180),
            new NameColumn2(this, "Version", 100),
            new SummaryColumn(this, "OS", 80),
            new CountColumn(this, "Workers", 80),
            new NumberColumn(this, "Started", 80),
            new TotalColumn(this, "Completed", 80),      
            new PathColumn(this, "Tools", 300),
            new DetailColumn(this, "Excuse", 300)
    	};
     }
    

    @Override
    protected final Object[] getItems()
    {
        // Copies the hosts into a WorkerInfo array; System.arraycopy throws ArrayStoreException if
        // any host is not a WorkerInfo.
        Object[] hosts = workerRegistry.getHosts().toArray();
        WorkerInfo[] items = new WorkerInfo[hosts.length];
        System.arraycopy(hosts, 0, items, 0, hosts.length);
        return items;
    }
}
