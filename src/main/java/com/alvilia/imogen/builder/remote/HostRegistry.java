/*
 * Keeps one WorkerInfo per HostName in a concurrent map and notifies Observers when an entry
 * appears or changes. getOrCreateHost is called for each slave that reports in. The first call for
 * a host creates the record. Later calls must agree on the OS and the allowed flag, and a version
 * change is accepted only while the host has no tasks. setHostMessage can create a placeholder
 * with no name, and the next getOrCreateHost for that host fills it in. Observers are notified
 * while the map's lock is held.
 */
package com.alvilia.imogen.builder.remote;

import com.alvilia.imogen.discovery.HostName;
import com.alvilia.imogen.error.BuildException;

import java.util.Collection;
import java.util.Map;
import java.util.Observable;
import java.util.concurrent.ConcurrentHashMap;

public final class HostRegistry extends Observable
{
    /**
     * Maps HostName to WorkerInfo. Each read-then-put sequence locks on this map, so two callers
     * cannot both create a record for the same host.
     */
    private Map hosts;

    public HostRegistry()
    {
        hosts = new ConcurrentHashMap();
    }

    /**
     * Example: a host registered with version X and no tasks that reports version Y is updated to
     * Y, but with one running task the same call throws. The OS is compared ignoring case.
     */
    public final WorkerInfo getOrCreateHost(HostName address, String os, String version, boolean allowed, boolean dedicated)
    {
        WorkerInfo host;
        synchronized(hosts)
        {
            host = (WorkerInfo)hosts.get(address);
            if(host == null)
            {
                host = new WorkerInfo(address, os, version, allowed, dedicated);
                hosts.put(address, host);
                setChanged();
                notifyObservers();
            } else
            if(host.getName() == null)
            {
                // A record with no name is a placeholder made by setHostMessage. It takes on the
                // caller's settings, and its status label is cleared.
                host.setLabel(null);
                host.setName(os);
                host.setVersion(version);
                host.setReusable(allowed);
                host.setSharedThreads(dedicated);
                notifyChanged(host);
            } else
            {
                if(!os.equalsIgnoreCase(host.getName()))
                    throw new BuildException("Different threads on the same host (" + address.getShortName() + ") had different OSes!");
                if(allowed != host.isReusable())
                    throw new BuildException("Different threads on the same host (" + address.getShortName() + ") had different local settings!");
                if(!version.equals(host.getVersion()))
                    if(host.getTaskCount() > 0)
                        throw new BuildException("Different threads on the same host (" + address.getShortName() + ") had different versions!");
                    else
                        host.setVersion(version);
            }
        }
        return host;
    }

    /**
     * Passes the changed record so observers can tell which host to refresh; a newly created host
     * is announced without one.
     */
    private void notifyChanged(WorkerInfo host)
    {
        setChanged();
        notifyObservers(host);
    }

    public final WorkerInfo getHost(HostName address)
    {
        WorkerInfo worker;
        synchronized(hosts)
        {
            worker = (WorkerInfo)hosts.get(address);
        }
        return worker;
    }

    /**
     * Returns the map's live values view rather than a copy, so it reflects hosts added later.
     */
    public final Collection getHosts()
    {
        return hosts.values();
    }

    /**
     * Counts hosts whose isReusable flag is false and that have at least one task.
     */
    public final int countActive()
    {
        int count = 0;
        synchronized(hosts)
        {
            for(WorkerInfo host : (Collection<WorkerInfo>) hosts.values())
                if(!host.isReusable() && host.getTaskCount() > 0)
                    count++;
        }
        return count;
    }

    /**
     * Counts every host with at least one task, whatever its isReusable flag, and reads the map
     * without taking its lock.
     */
    public final int countWorking()
    {
        int count = 0;
        for(WorkerInfo host : (Collection<WorkerInfo>) hosts.values())
            if(host.getTaskCount() > 0)
                count++;
        return count;
    }

    /**
     * Creates a nameless placeholder for an unknown host so a status can be shown before
     * registration. Multi-line messages become one line, e.g. "a\nb" turns into "a, b".
     */
    public final void setHostMessage(HostName address, String message)
    {
        synchronized(hosts)
        {
            WorkerInfo host = getHost(address);
            if(host == null)
            {
                host = new WorkerInfo(address, null, null, false, false);
                hosts.put(address, host);
            }
            host.setLabel(message.replace("\n", ", "));
            notifyChanged(host);
        }
    }
}
