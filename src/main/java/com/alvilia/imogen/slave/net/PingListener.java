/*
 * Answers multicast pings on port 8113 of the given group with a status reply sent to the monitor,
 * and restarts the slave on a restart request. The reply is newline-joined lines in a fixed order:
 * version, worker count, state or the pinging host, platform, cache size, uptime and team. Three
 * booleans follow, then a '|'-serialized map of hardware, admin and error details.
 */
package com.alvilia.imogen.slave.net;

import com.alvilia.imogen.BuildInfo;
import com.alvilia.imogen.builder.socket.Multicast;
import com.alvilia.imogen.discovery.HostName;
import com.alvilia.imogen.discovery.HostNameResolver;
import com.alvilia.imogen.discovery.MulticastReceiver;
import com.alvilia.imogen.discovery.Network;
import com.alvilia.imogen.discovery.ReceivedMessage;
import com.alvilia.imogen.slave.Slave;
import com.alvilia.imogen.utils.Platform;
import com.alvilia.imogen.utils.StringMap;
import com.alvilia.imogen.utils.SystemInfo;
import com.alvilia.imogen.utils.arch.MemoryStatus;
import com.alvilia.util.XmlLineList;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;

public final class PingListener extends MulticastReceiver {
	private final Slave slave;
	private boolean acceptingWork = true;
	private boolean acceptingCommands = true;
	
	public PingListener(Slave slave, InetAddress group) throws IOException {
		super("pings", Network.getLocalAddress(), 8113, group);
		this.slave = slave;
	}

	@Override
	protected final void onPacket(final DatagramPacket packet) {
		ReceivedMessage command = new ReceivedMessage(packet);
		HostName from = HostNameResolver.getInstance().resolve(packet.getAddress());
		
		// This is the code PingManager.run multicasts; the answer goes out with sequence
		// 1364416615.
		if (command.sequence == 1364416614) {
			if (log.isInfoEnabled())
				log.info("Received ping from " + from);

			XmlLineList response = new XmlLineList();
			response.add(BuildInfo.VERSION);
			response.add(String.valueOf(slave.getOptions().getNumWorkers()));
			// With no coordinator connection the line holds the local state, with paused taking
			// priority over sleeping and sleeping over idle. With a connection, it holds the short
			// name of the host that sent the ping.
			if (slave.getConnection() == null)
				response.add(slave.isPaused() ? "paused" : slave.isSleeping() ? "sleeping" : "idle");
			else
				response.add(from.getShortName());
			response.add(Platform.getPlatformName());
			// A missing cache is reported as "?" rather than leaving out the line, which would
			// shift every later field.
			response.add(slave.getCache() != null ? Long.toString(slave.getCache().getSize()) : "?");
			response.add(Long.toString(slave.getUptime()));
			response.add(slave.getOptions().getTeam());
			response.add(Boolean.toString(true));
			response.add(Boolean.toString(acceptingWork));
			response.add(Boolean.toString(acceptingCommands));

			final StringMap details = new StringMap();

			final SystemInfo info = Platform.getNativeLibrary();
			// Hardware fields appear only when the native library is present. The remaining keys
			// are added independently, and maxCpus is always added.
			if (info != null) {
				details.putBoolean("dedicated", slave.getOptions().isDedicated());
				details.put("cpuType", info.getCpuName());
				details.put("cpuSpeed", info.getHardwareName());

				final MemoryStatus mem = info.getMemoryStatus2();
				details.putLong("freePhysicalMemory", mem.freePhysicalMemory);
				details.putLong("totalPhysicalMemory", mem.totalPhysicalMemory);
				details.putLong("freeVirtualMemory", mem.freeVirtualMemory);
				details.putLong("totalVirtualMemory", mem.totalVirtualMemory);
			}
			if (slave.getOptions().isRemoteAdmin())
				details.putInt("adminPort", slave.getOptions().getRemoteAdminPort());
			if (slave.hasCoordinator())
				details.put("coordinator", slave.getOptions().getCoordinator());
			if (slave.getErrorStatus() != null)
				details.put("error", slave.getErrorStatus());
			details.putInt("maxCpus", Runtime.getRuntime().availableProcessors());

			response.add(details.serialize('|'));
			Multicast.sendToMonitor(new ReceivedMessage(1364416615, response.join("\n")));
		} else if (command.sequence == 1364416613) {
			log.info("Received restart request from " + from);
			slave.getStateMachine().onRestart();
		}
	}
}
