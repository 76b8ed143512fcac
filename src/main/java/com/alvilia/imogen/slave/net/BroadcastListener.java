/*
 * Answers discovery pings and restart requests that arrive on the monitor multicast group at port
 * 8113, using the slave's local address as the interface. Every datagram is parsed as a
 * PingPacket. Sequence 0x51535866 is answered by multicasting a 0x51535867 packet whose body is
 * newline-joined status fields, and 0x51535865 asks the slave status for a restart. The loop stops
 * when the slave shuts down, the socket closes or an IOException occurs; shutdown closes the
 * socket and waits for the thread.
 */
package com.alvilia.imogen.slave.net;

import com.alvilia.collect.AddressUtils;
import com.alvilia.collect.StringList;
import com.alvilia.imogen.ImogenProperties;
import com.alvilia.imogen.builder.net.MulticastSender;
import com.alvilia.imogen.io.StreamUtils;
import com.alvilia.imogen.slave.Slave;
import com.alvilia.imogen.system.NetworkUtils;
import com.alvilia.imogen.utils.Platform;
import com.alvilia.imogen.utils.Settings;
import com.alvilia.imogen.utils.SystemInfo;
import com.alvilia.imogen.utils.arch.MemoryStatus;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;

import org.apache.log4j.h;

/**
 * The BroadcastListener listens for multicast pings and restart requests.
 * 
 */
public class BroadcastListener extends Thread {

	private final static h logger = h.a(BroadcastListener.class);
	private final MulticastSocket socket;
	private final Slave slave;
	private final InetAddress address;
	private boolean ready = true;
	private boolean available = true;

	public BroadcastListener(Slave slave) throws IOException {
		this.slave = slave;
		setName("Network Listener");
		// One above Thread.NORM_PRIORITY, which is 5.
		setPriority(6);
		socket = new MulticastSocket(8113);
		address = NetworkUtils.getLocalAddress();
		socket.setInterface(address);
		socket.joinGroup(MulticastSender.getMonitorAddress());
	}

	public final void shutdown() {
		StreamUtils.closeDatagram(socket);
		try {
			join();
		} catch (InterruptedException e) {
		}
	}

	public void run() {
		byte[] buffer = new byte[1024];
		logger.e("Listening for Broadcasts on " + address + ", group=" + MulticastSender.getMonitorAddress());
		while (!slave.isShutdown() && !socket.isClosed()) {
			// A new packet each pass restores the full 1024-byte length, since receive shrinks the
			// packet's length to the size of the datagram it got.
			DatagramPacket inPacket = new DatagramPacket(buffer, buffer.length);
			PingPacket received = null;
			try {
				// Wait for incoming packet:
				socket.receive(inPacket);
				received = new PingPacket(inPacket);
				if (received.sequence == 0x51535866) {
					if (logger.h())
						logger.b("Received ping from " + AddressUtils.format(inPacket.getAddress()));
					{
						// Lines in order: version, worker count, state word or current client,
						// platform name, current job id or "?", uptime, team, "true", ready,
						// available, then one line of optional settings.
						StringList buffer2 = new StringList();
						// Add some info about ourselves to the response:
						{
							buffer2.add(ImogenProperties.VERSION);
							buffer2.add(String.valueOf(slave.getConfig().getNumWorkers()));
							// With no client, paused wins over sleeping, which wins over idle; a
							// slave both paused and sleeping reports "paused".
							if (slave.getCurrentClient() == null) {
								String state;
								if (slave.isPaused())
									state = "paused";
								else if (slave.isSleeping())
									state = "sleeping";
								else
									state = "idle";
								buffer2.add(state);
							} else {
								buffer2.add(AddressUtils.format(slave.getCurrentClient()));
							}
							buffer2.add(Platform.getPlatformName());
							buffer2.add(slave.getCurrentJob() != null ? Long.toString(slave.getCurrentJob().getId()) : "?");
							buffer2.add(Long.toString(slave.getUptime()));
							buffer2.add(slave.getConfig().getTeam());
							buffer2.add(Boolean.toString(true));
							buffer2.add(Boolean.toString(ready));
							buffer2.add(Boolean.toString(available));
						}
						// We attach "optional" parameters to the end of the
						// response..
						{
							Settings settings = new Settings();
							// Hardware and memory keys are added only when a native library is
							// present; adminPort, coordinator and error are each added only when
							// enabled, set or non-null.
							SystemInfo nativeLib = Platform.getNativeLib();
							if (nativeLib != null) {
								settings.setBoolean("dedicated", slave.getConfig().isDedicated());
								settings.put("cpuType", nativeLib.getCpuName());
								settings.put("cpuSpeed", nativeLib.getHardwareName());
								MemoryStatus memoryStatus = nativeLib.getMemoryStatus();
								settings.setLong("freePhysicalMemory", memoryStatus.freePhysicalMemory);
								settings.setLong("totalPhysicalMemory", memoryStatus.totalPhysicalMemory);
								settings.setLong("freeVirtualMemory", memoryStatus.freeVirtualMemory);
								settings.setLong("totalVirtualMemory", memoryStatus.totalVirtualMemory);
							}

							if (slave.getConfig().isRemoteAdmin()) {
								settings.setInt("adminPort", slave.getConfig().getRemoteAdminPort());
							}
							if (slave.hasCoordinator()) {
								settings.put("coordinator", slave.getConfig().getCoordinator());
							}

							if (slave.getError() != null)
								settings.put("error", slave.getError());
							buffer2.add(settings.serialize('|'));
						}
						// The reply goes to the monitor group through MulticastSender, not
						// straight back to the sender's address.
						MulticastSender.sendToMonitor(new PingPacket(0x51535867, buffer2.join("\n")));
					}
				} else if (received.sequence == 0x51535865) {
					logger.e("Received restart request from " + inPacket.getAddress().getHostAddress());
					slave.getStatus().requestRestart();
				}
			} catch (SocketException se) {
				// receive also throws SocketException once shutdown closes the socket, so this is
				// the normal way out of the loop.
				logger.e("Socket exception: " + se.getMessage());
				break;
			} catch (IOException e) {
				logger.b(e, e);
				break;
			}
		}
	}
}
