/*
 * Adds an "Assign to..." cascade to a context menu, with one radio entry per job the coordinator
 * reports. Choosing an entry hands the selected rows and that job to an AssignSelectionListener,
 * which queues the assignment work. The jobs are read each time the menu is populated, so the
 * entries match the jobs at that moment.
 */
package com.alvilia.imogen.coordinator.view;

import com.alvilia.imogen.coordinator.Coordinator;
import com.alvilia.imogen.coordinator.Slave2;
import com.alvilia.imogen.ui.Images;
import com.alvilia.imogen.ui.menu.MenuPopulator;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public final class AssignMenuProvider implements MenuPopulator
{
	private Coordinator coordinator;

	AssignMenuProvider(Coordinator coordinator)
	{
		super();
		this.coordinator = coordinator;
	}

	@Override
	public final void populate(Menu menu, List slaves)
	{
		List<Slave2> jobs = coordinator.getJobs();

		MenuItem assignItem = new MenuItem(menu, SWT.CASCADE);
		assignItem.setText("Assign to...");
		assignItem.setImage(Images.loadImage("lightning.png"));
		// With no jobs the cascade is still added, but it is greyed out and its submenu stays
		// empty.
		assignItem.setEnabled(!jobs.isEmpty());
		Menu submenu = new Menu(assignItem);
		assignItem.setMenu(submenu);

		for (Slave2 slave : jobs)
		{
			MenuItem item = new MenuItem(submenu, SWT.RADIO);
			item.setText(slave.describe());
			// Every entry shares the same selected-row list and adds its own job, so one choice
			// applies to all selected rows.
			item.addSelectionListener(new AssignSelectionListener(this, slaves, slave));
		}
	}
}
