/*
 * Sortable table listing every Host in the HostRegistry singleton, with an icon column followed by
 * address, version, worker count, started and completed counts, and tools. The three state images
 * are loaded once at construction into package-visible fields that IconColumn reads for each row.
 */
package com.alvilia.imogen.builder.dependencies;

import com.alvilia.imogen.builder.slaves.Host;
import com.alvilia.imogen.builder.slaves.HostRegistry;
import com.alvilia.imogen.ui.ColumnSpec;
import com.alvilia.imogen.ui.Images;
import com.alvilia.imogen.ui.SortableTableView;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

public final class WorkersPanel extends SortableTableView {
	Image hourglassImage;
	Image lightningImage;
	Image errorImage;

	public WorkersPanel(Composite parent, int style) {
		super(parent, style);
		
		// Cache images used
		hourglassImage = Images.get("hourglass.png");
		lightningImage = Images.get("lightning.png");
		errorImage = Images.get("error.png");
	}

	@Override
	protected ColumnSpec[] createColumns() {
		return new ColumnSpec[]{
			new IconColumn(this, "", 32, false),	
			new AddressColumn(this, "Address", 180),
			new VersionColumn(this, "Version", 180),
			new WorkersColumn(this, "Workers", 80),
			new StartedColumn(this, "Started", 80),
			new CompletedColumn(this, "Completed", 80),
			new ToolsColumn(this, "Tools", 300)			
		};
	}
	
	@Override
	protected Object[] loadItems() {
		Object[] connections = HostRegistry.getInstance().getHosts().toArray();
		Host[] items = new Host[connections.length];
		// Copying into a Host[] gives the rows a Host element type. System.arraycopy throws
		// ArrayStoreException if the registry holds anything that is not a Host.
		System.arraycopy(connections, 0, items, 0, connections.length);
		return items;
	}
}
