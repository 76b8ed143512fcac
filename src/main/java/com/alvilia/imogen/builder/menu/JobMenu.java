/*
 * Fills a job context menu for the current selection. The menu holds local and remote execution,
 * reference search, a Cache submenu, dependencies and DRX saving. Each item is enabled from the
 * selection size and the jobs' state, and each gets a listener that keeps this menu as owner so it
 * can reach the shared builder.
 */
package com.alvilia.imogen.builder.menu;

import com.alvilia.imogen.SendPolicy;
import com.alvilia.imogen.builder.BuildRunner;
import com.alvilia.imogen.builder.RemoteCache;
import com.alvilia.imogen.builder.job2.Job;
import com.alvilia.imogen.ui.Images;
import com.alvilia.imogen.ui.menu.MenuPopulator;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * A builder panel menu handler. An instance of this class is constructed
 * that remembers the state of the builder; then its populate method is
 * called to fill the JobMenu with context sensitive options.
 *
 */
public final class JobMenu implements MenuPopulator {
    /**
     * Package-private so the item listeners can reach the builder through their owner reference.
     */
    BuildRunner builder;

    public JobMenu(BuildRunner builder) {
    	this.builder = builder;
    }

    /**
     * Appends new items to the given menu on each call; jobs is a raw list of Job objects.
     */
    public final void populate(Menu jobMenu, List jobs) {
        Display display = jobMenu.getDisplay();

        /* The single selected job, or null if several are selected. */
        Job job = null;
        if (jobs.size() == 1) {
        	job = (Job)jobs.get(0);
        }

        /* Local execution is only enabled if every selected job is enabled. */
        boolean allEnabled = true;
        // Scans the whole list without breaking; an empty selection leaves allEnabled true.
        for(Job selectedJob : (List<Job>)jobs) {
        	if (!selectedJob.isEnabled()) {
        		allEnabled = false;
        	}
        }
        final MenuItem executeLocallyItem = new MenuItem(jobMenu, SWT.PUSH);
        executeLocallyItem.setImage(Images.loadImage("application_xp_terminal.png"));
        executeLocallyItem.setText("Execute Locally");
        executeLocallyItem.setEnabled(allEnabled);
        executeLocallyItem.addSelectionListener(new ExecuteLocallyListener(this, jobs, display));

        final MenuItem executeRemotelyItem = new MenuItem(jobMenu, SWT.PUSH);
        executeRemotelyItem.setImage(Images.loadImage("application_cascade.png"));
        executeRemotelyItem.setText("Execute Remotely");
        // Needs exactly one selected job whose send policy is not Never.
        executeRemotelyItem.setEnabled(job != null && job.getConfig() != SendPolicy.Never);
        executeRemotelyItem.addSelectionListener(new ExecuteRemotelyListener(this, display, job));

        /* Search for possible paths from the job to a resource. */
        final MenuItem searchReferencesItem = new MenuItem(jobMenu, SWT.PUSH);
        searchReferencesItem.setText("Search References");
        searchReferencesItem.setEnabled(job != null);
        searchReferencesItem.addSelectionListener(new SearchReferencesListener(this, job, jobMenu));

        /* Cache interface */

        boolean ok                   = RemoteCache.getInstance().isConnected();
        // Starts from the cache connection state, then stops at the first uncached job. With an
        // empty selection, only the connection decides.
        for (final Job selectedJob : (List<Job>)jobs) {
        	if (!selectedJob.isCached()) {
        		ok = false;
        		break;
        	}
        }

        // Disabling the cascade item keeps the Query, Get and Post entries unreachable, so those
        // listeners set no enabled state of their own.
        final MenuItem cascadeItem = new MenuItem(jobMenu, SWT.CASCADE);
        cascadeItem.setText("Cache");
        cascadeItem.setEnabled(ok);
        final Menu cacheMenu = new Menu(cascadeItem);

        cascadeItem.setMenu(cacheMenu);

        final MenuItem testPostItem = new MenuItem(cacheMenu, SWT.PUSH);
        testPostItem.setText("Query");
        testPostItem.addSelectionListener(new CacheTestAction(this, jobs, jobMenu));

        final MenuItem getItem = new MenuItem(cacheMenu, SWT.PUSH);
        getItem.setText("Get");
        getItem.addSelectionListener(new GetListener(this, jobs, jobMenu));

        final MenuItem postItem = new MenuItem(cacheMenu, SWT.PUSH);
        postItem.setText("Post");
        postItem.addSelectionListener(new PostListener(this, jobs, jobMenu));

        final MenuItem dependenciesItem = new MenuItem(jobMenu, SWT.PUSH);
        dependenciesItem.setText("Dependencies...");
        // The listener is attached only for a single selection, since DependenciesListener needs
        // one concrete job.
        if (job != null) {
        	dependenciesItem.addSelectionListener(new DependenciesListener(this, jobMenu, job));
        }else{
        	dependenciesItem.setEnabled(false);
        }

        final MenuItem saveDrxItem = new MenuItem(jobMenu, SWT.PUSH);
        saveDrxItem.setText("Save DRX");
        // Same rule as Dependencies: no job, so no listener, and the item stays disabled.
        if (job != null) {
            saveDrxItem.addSelectionListener(new SaveRecordingAction(this, jobMenu, job));
        }else{
        	saveDrxItem.setEnabled(false);
        }
    }
}
