/*
 * Static, lazily created UDP multicast endpoints. One socket on port 8112 sends ReplyMessage
 * broadcasts to the configured broadcast address. Another on 8113 joins the monitor group and
 * sends PingPacket messages to it. Both take their TTL from GlobalOptions and use
 * NetworkUtils.getLocalAddress as the multicast interface. Failures are printed and swallowed, so
 * a send can be skipped without the caller knowing.
 */
package com.alvilia.imogen.builder.net;

import com.alvilia.imogen.GlobalOptions;
import com.alvilia.imogen.slave.net.PingPacket;
import com.alvilia.imogen.system.NetworkUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.UnknownHostException;

public abstract class MulticastSender
{
    private static MulticastSocket multicastSocket;
    private static InetAddress broadcastAddress;
    private static InetAddress monitorAddress;
    private static MulticastSocket monitorSocket;

    private static MulticastSocket getMulticastSocket()
    {
        // Created on first use; if the constructor throws, the field stays null and the next call
        // tries again.
        if (multicastSocket == null)
        {
            try
            {
                // The same port is bound here and used as the destination port in broadcast.
                multicastSocket = new MulticastSocket(8112);
                multicastSocket.setTimeToLive(GlobalOptions.getInstance().getMulticastTTL());
                multicastSocket.setInterface(NetworkUtils.getLocalAddress());
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        return multicastSocket;
    }

    /**
     * Gets the broadcast address for messages
     */
    public static InetAddress getBroadcastAddress()
    {
        // A successful lookup is cached; a failed one leaves null and is retried on the next call.
        if (broadcastAddress == null)
        {
            try
            {
                broadcastAddress = InetAddress.getByName(GlobalOptions.getInstance().getBroadcastAddress());
            }
            catch (UnknownHostException e)
            {
                e.printStackTrace();
            }
        }
        return broadcastAddress;
    }

    public static InetAddress getMonitorAddress()
    {
        if (monitorAddress == null)
        {
            try
            {
                monitorAddress = InetAddress.getByName(GlobalOptions.getInstance().getMonitorAddress());
            }
            catch (UnknownHostException e)
            {
                e.printStackTrace();
            }
        }
        return monitorAddress;
    }

    public static MulticastSocket getMonitorSocket()
    {
        if (monitorSocket == null)
        {
            try
            {
                monitorSocket = new MulticastSocket(8113);
                monitorSocket.setTimeToLive(GlobalOptions.getInstance().getMulticastTTL());
                monitorSocket.setInterface(NetworkUtils.getLocalAddress());
                // Joining the monitor group lets this socket also receive datagrams sent to that
                // address.
                monitorSocket.joinGroup(getMonitorAddress());
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        return monitorSocket;
    }

    /**
     * Broadcasts a message to the broadcast address
     */
    public static void broadcast(ReplyMessage message)
    {
        // The wire text is encoded with the platform default charset, and the whole array is sent
        // as one datagram.
        byte[] data = message.toWireString().getBytes();
        try
        {
            MulticastSocket socket = getMulticastSocket();
            // A null socket means creation failed, and the message is dropped.
            if (socket != null)
            {
                socket.send(new DatagramPacket(data, data.length, getBroadcastAddress(), 8112));
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    public static void sendToMonitor(PingPacket ping)
    {
        byte[] data = ping.toWireString().getBytes();
        try
        {
            MulticastSocket socket = getMonitorSocket();
            if (socket != null)
            {
                socket.send(new DatagramPacket(data, data.length, getMonitorAddress(), 8113));
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
}
