/*
 * Discovers build slaves on the network and prints them as a padded table or as XML. It opens one
 * HostProbe per monitor address, all sharing one map and start time, sends a single multicast
 * request, waits five seconds for replies, then shuts the probes down and waits for host name
 * resolution. Replies are then sorted by short host name and counted against the local slave's
 * team, which comes from the local service status.
 */
package com.alvilia.imogen.commands;

import com.alvilia.imogen.ServiceClient;
import com.alvilia.imogen.TargetTypeSet;
import com.alvilia.imogen.discovery.HostName;
import com.alvilia.imogen.discovery.HostNameResolver;
import com.alvilia.imogen.discovery.ReceivedMessage;
import com.alvilia.imogen.builder.socket.Multicast;
import com.alvilia.imogen.utils.StringMap;
import com.alvilia.imogen.utils.XmlUtil;
import com.alvilia.util.Formats;

import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Level;

@SuppressWarnings( {"PMD.SystemPrintln"})
public class ListSlaves extends Command {

    public static void main(String[] args) {

        // XML is chosen only when the sole argument is exactly --xml; anything else gives the
        // table.
        boolean xml = args.length == 1 && args[0].equals("--xml");

        try {
            // The root log4j level is raised to WARN so routine logging does not mix into the
            // printed listing.
            org.apache.log4j.Logger.getRootLogger().setLevel(Level.WARN);
            // Keyed by resolved host, so a repeated reply from one host replaces the earlier
            // entry.
            Map<HostName,SlaveInfo> slaves = new HashMap<HostName,SlaveInfo>();
            // Sorted by short host name for output; slaves sharing a short name keep only the last
            // one put.
            Map<String,SlaveInfo> sorted = new TreeMap<String,SlaveInfo>();

            if (!xml) {
                printRow("Slave",
                         "Team",
                         "Version",
                         "CPUs",
                         "Status",
                         "OS",
                         "Cache",
                         "Uptime",
                         "Ping");
                printRow("-----",
                         "----",
                         "-------",
                         "----",
                         "------",
                         "-----",
                         "-----",
                         "------",
                         "-----");
            }
            else {
                System.out.println("<?xml version=\"1.0\" ?>");
            }

            // Find my team.
            String localTeam;
            String myTeam;
            int teamMembers = 0;

            StringMap status = ServiceClient.fetchStatus();

            if (status != null) {
                // The full team value, possibly a comma list, is kept as localTeam for the XML
                // attribute, while myTeam keeps only the first entry, e.g. "art,code" gives "art".
                localTeam = myTeam = (String) status.get("team");

                int comma = myTeam.indexOf(',');

                if (comma >= 0)
                    myTeam = myTeam.substring(0, comma);
            }
            else {
                // Without local status the placeholder serves both as the reported local team and
                // as the team to match.
                localTeam = myTeam = "Local slave not found";
            }

            // One start time is shared by every probe and taken before the request is sent, so
            // each latency covers the full round trip.
            long start = System.nanoTime();

            List<HostProbe> probers = new LinkedList<HostProbe>();

            for (InetAddress address : Multicast.getMonitorAddresses()) {
                probers.add(new HostProbe(address, start, slaves));
            }

            // A single multicast request goes to the monitor group; replies come back through the
            // probes.
            Multicast.sendToMonitor(new ReceivedMessage(1364416614));

            try {
                // Fixed five second window: slaves replying later are not listed, and an interrupt
                // only shortens the wait.
                Thread.sleep(5000);
            }
            catch (InterruptedException e) {
                // Whatevs.
            }

            for (HostProbe prober : probers) {
                prober.shutdown();
            }

            // wait for any inflight name resolving to complete
            HostNameResolver.getInstance().awaitIdle();

            for (SlaveInfo info : slaves.values()) {
                sorted.put(info.getHostName(), info);

                // A slave counts toward the team total when its parsed team set matches the first
                // local team.
                TargetTypeSet teams = TargetTypeSet.parse(info.getTeam());

                if (teams.matches(myTeam))
                    ++teamMembers;
            }

            // The root element carries the full local team, the number of slaves found and how
            // many matched the team.
            if (xml)
                System.out.println("<slaves local-team=\"" + localTeam +
                                       "\" total=\"" +
                                       slaves.size() +
                                       "\" in-team=\"" +
                                       teamMembers +
                                       "\">");

            for (SlaveInfo info : sorted.values()) {
                if (!xml) {
                    // A value of -1 means the slave reported nothing and is shown as "?";
                    // otherwise cache is shown as a byte size and uptime as a duration.
                    String cache = info.getCache() == -1 ? "?" : Formats.formatBytes(info.getCache());
                    String uptime = info.getUptime() == -1 ?
                                    "?" :
                                    Formats.shortDuration(info.getUptime());

                    printRow(info.getHostName(),
                             info.getTeam(),
                             info.getVersion(),
                             info.getCpus() + "",
                             info.getStatus(),
                             info.getOs(),
                             cache,
                             uptime,
                             info.getLatency() + "ms");
                    continue;
                }

                System.out.println("\t<slave>");
                printField("name", info.getHostName());
                printField("team", info.getTeam());
                printField("version", info.getVersion());
                printField("workers", info.getCpus());
                // XML writes cache and uptime raw, so -1 appears where the slave reported none.
                printField("cache", info.getCache());
                printField("status", info.getStatus());
                printField("uptime", info.getUptime());
                printField("latency", info.getLatency());
                printField("os", info.getOs());
                System.out.println("\t</slave>");
            }

            if (xml) {
                System.out.println("</slaves>");
            }
            else {
                System.out.println("\n" + pluralize("slave", slaves.size()) + " found.");
                System.out.println(pluralize("slave", teamMembers) + " in our team.");
            }

        }
        catch (IOException e) {
            System.out.println("Error listing slaves: " + e.getMessage());
        }
    }

    // A count of 0 gives "No slaves", 1 gives "1 slave", and 5 gives "5 slaves".
    private static String pluralize(String item, int count) {

        if (count == 0)
            return "No " + item + "s";

        if (count == 1)
            return "1 " + item;

        return count + " " + item + "s";
    }

    // The value is escaped as XML text; it must not be null, since toString is called on it.
    private static void printField(String name, Object value) {
        System.out.println("\t\t<" +
                               name +
                               ">" +
                               XmlUtil.escapeXml(value.toString()) +
                               "</" +
                               name +
                               ">");
    }

    // Columns are written in a different order from the parameters: host, team, os, version, cpus,
    // cache, uptime, latency, then status.
    private static void printRow(String host,
                                 String team,
                                 String version,
                                 String cpus,
                                 String status,
                                 String os,
                                 String cache,
                                 String uptime,
                                 String latency) {

        StringBuilder row = new StringBuilder();
        row.append(Formats.padRight(host, 16));
        row.append(' ');
        row.append(Formats.padRight(team, 6));
        row.append(' ');

        row.append(Formats.padRight(os, 5));
        row.append("  ");

        row.append(Formats.padRight(version, 14));
        row.append(' ');
        row.append(Formats.padRight(cpus, 4));
        row.append(' ');
        row.append(Formats.padRight(cache, 6));
        row.append(' ');
        row.append(Formats.padRight(uptime, 7));
        row.append(' ');
        row.append(Formats.padRight(latency, 5));
        row.append(' ');
        row.append(Formats.padRight(status, 100));

        System.out.println(Formats.padRight(row.toString(), 79));
    }

}
