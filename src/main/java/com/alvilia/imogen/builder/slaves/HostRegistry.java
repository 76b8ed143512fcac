package com.alvilia.imogen.builder.slaves;

import com.alvilia.collect.AddressUtils;
import com.alvilia.imogen.errors.WrappedBuildException;

import java.net.InetAddress;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * HostRegistry.
 * 
 * Keeps track of the known hosts. Hosts are added as worker sockets come in.
 * 
 */
public final class HostRegistry extends Observable {
    /**
     * Created eagerly. The constructor is still public, so other registries can exist apart from
     * this shared one.
     */
    private static HostRegistry instance = new HostRegistry();

    /**
     * Keyed by InetAddress: one Host per address, shared by all its workers.
     */
    private Map                 hosts;



    /**
     * Gets the single instance of HostRegistry.
     * 
     * @return single instance of HostRegistry
     */
    public static HostRegistry getInstance() {
        return instance;
    }

    /**
     * Constructor.
     */
    public HostRegistry() {
        hosts = new ConcurrentHashMap();
    }

    /**
     * Find a host from an InetAddress and register it as having a worker.
     * 
     * @param ip the ip to match
     * @param osName identifies operating system the worker is running on
     * @param version identifies Imogen version the worker is running on
     * @param local the worker is on the same host
     * @param dedicated the dedicated
     * @return the registered Host
     */
    public Host register(InetAddress ip, String osName, String version, boolean local, boolean dedicated) {
        // Locking the map makes lookup-then-put atomic, so two workers from one new address get
        // the same Host. The concurrent map alone would not give that.
        synchronized (hosts) {
            Host host = (Host)hosts.get(ip);

            if (host == null) {
                host = new Host(ip, osName, version, local, dedicated);
                hosts.put(ip, host);

                // Observers here hear only of newly created hosts. Later changes are announced by
                // the Host itself.
                setChanged();
                notifyObservers();
            } else {
                // The OS is compared ignoring case, the version exactly. A null osName or version
                // throws NullPointerException.
                if (!osName.equalsIgnoreCase(host.getOs()))
                    throw new WrappedBuildException(
                            "Different threads on the same host (" + AddressUtils.format(ip) + ") had different OSes!");

                if (local != host.isLocal())
                    throw new WrappedBuildException(
                        "Different threads on the same host (" + AddressUtils.format(ip) + ") had different local settings!");

                // A version change is accepted only while the host has no workers; the stored
                // version is then replaced.
                if (!version.equals(host.getVersion())) {
                    if (host.getWorkerCount() > 0)
                        throw new WrappedBuildException(
                            "Different threads on the same host (" + AddressUtils.format(ip) + ") had different versions!");

                    host.setVersion(version);
                }
            }

            return host;
        }
    }

    /**
     * Find a host from an address and return it.
     * 
     * @param ip the ip to match
     * @return the host or null
     */
    public Host find(InetAddress ip) {
        synchronized (hosts) {
            return (Host)hosts.get(ip);
        }
    }

    /**
     * Gets the hosts.
     * 
     * @return the hosts
     */
    public Collection getHosts() {
        // A live view of the map values, not a snapshot.
        return hosts.values();
    }

    /**
     * Count remote hosts that have workers.
     * 
     * @return the num
     */
    public int countBusyHosts() {
        int num = 0;

        synchronized (hosts) {
            for (Iterator it = hosts.values().iterator(); it.hasNext();) {
                Host host = (Host)it.next();
                // Local hosts are never counted, even with workers.
                if (host.isLocal())
                    continue;

                if (host.getWorkerCount() > 0)
                    ++num;
            }

            return num;
        }
    }

    /**
     * Gets the count of active hosts (including local)
     * 
     * @return the active host count
     */
    public int countActiveHosts() {
        int num = 0;

        // Iterates without the map lock, so the count may miss hosts registered at the same
        // moment.
        for (Iterator it = hosts.values().iterator(); it.hasNext();) {
            Host host = (Host)it.next();
            if (host.getWorkerCount() > 0)
                ++num;
        }

        return num;
    }

    /**
     * Checks whether the host at this address has workers.
     * 
     * @param ip the ip to test
     * @return true, if is busy
     */
    public boolean isBusy(InetAddress ip) {
        // False for an address never registered.
        Host host = find(ip);
        if ((host != null) && (host.getWorkerCount() > 0))
            return true;

        return false;
    }
}
