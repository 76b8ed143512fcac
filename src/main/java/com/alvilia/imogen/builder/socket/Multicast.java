/*
 * Sends encoded discovery messages as UDP multicast datagrams: broadcast messages go to every
 * configured broadcast address on port 8112, monitor messages to every monitor address on port
 * 8113. Sockets and address lists are created lazily on first use from GlobalOptions and then kept
 * in static fields for the life of the process, so later option changes are not picked up.
 * Failures are printed or logged rather than thrown, so a send can reach fewer addresses without
 * the caller knowing.
 */
package com.alvilia.imogen.builder.socket;

import com.alvilia.imogen.GlobalOptions;
import com.alvilia.imogen.discovery.FlaggedMessage;
import com.alvilia.imogen.discovery.Network;
import com.alvilia.imogen.discovery.ReceivedMessage;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.UnknownHostException;
import java.util.LinkedList;
import java.util.List;

/**
 * Sends multicast datagrams to the configured broadcast and monitor addresses,
 * each with its own port.
 */
public abstract class Multicast {

    private static InetAddress[] broadcastAddresses;
    private static InetAddress[] monitorAddresses;

    private static MulticastSocket broadcastSocket;
    private static MulticastSocket monitorSocket;

    private static MulticastSocket getBroadcastSocket() {

        // If the MulticastSocket constructor throws, the field stays null and the next call tries
        // again; senders treat a null socket as nothing to send through.
        if (broadcastSocket == null) {
            try {

                broadcastSocket = new MulticastSocket(8112);
                // Outgoing datagrams use the configured multicast TTL and leave through the
                // interface of the local address chosen by Network.
                broadcastSocket.setTimeToLive(GlobalOptions.getInstance().getMulticastTTL());
                broadcastSocket.setInterface(Network.getLocalAddress());

            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        return broadcastSocket;
    }

    public static InetAddress[] getBroadcastAddresses() {
        if (broadcastAddresses == null) {
            broadcastAddresses = parseAddresses(GlobalOptions.getInstance().getBroadcastAddress());
        }
        return broadcastAddresses;
    }

    public static InetAddress[] getMonitorAddresses() {
        if (monitorAddresses == null) {
            monitorAddresses = parseAddresses(GlobalOptions.getInstance().getMonitorAddress());
        }
        return monitorAddresses;
    }

    /**
     * Parse multiple comma-delimited addresses.
     */
    private static InetAddress[] parseAddresses(final String addr) {

        final List addresses = new LinkedList();

        // Each comma-separated entry is resolved separately; one that throws UnknownHostException
        // is logged and skipped, so a list with two good entries and one bad yields two addresses.
        for (String name : addr.split(",")) {
            try {
                addresses.add(InetAddress.getByName(name));
            } catch (UnknownHostException ex) {
                org.apache.log4j.Logger.getLogger(Multicast.class).info("Illegal multicast address", ex);
            }
        }

        return (InetAddress[]) addresses.toArray(new InetAddress[0]);
    }

    private static MulticastSocket getMonitorSocket() {

        if (monitorSocket == null) {
            try {

                monitorSocket = new MulticastSocket(8113);
                monitorSocket.setTimeToLive(GlobalOptions.getInstance().getMulticastTTL());
                monitorSocket.setInterface(Network.getLocalAddress());

            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        return monitorSocket;
    }

    public static void sendToBroadcast(final FlaggedMessage msg) {

        final byte[] data = msg.encode().getBytes();

        try {
            for(InetAddress addr : getBroadcastAddresses()) {
                final MulticastSocket socket = getBroadcastSocket();
                // With no socket the whole send is dropped, not just one address.
                if (socket == null) {
                    break;
                }
                // The same bytes go to each address; an IOException on one ends the loop, so later
                // addresses are skipped.
                socket.send(new DatagramPacket(data, data.length, addr, 8112));
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }

    }

    public static void sendToMonitor(final ReceivedMessage msg) {

        final byte[] data = msg.encode().getBytes();

        try {
            for(InetAddress addr : getMonitorAddresses()) {
                final MulticastSocket socket = getMonitorSocket();
                if (socket == null) {
                    break;
                }
                socket.send(new DatagramPacket(data, data.length, addr, 8113));
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
}
