package com.alvilia.imogen.slave.net;

import com.alvilia.collect.AddressUtils;
import com.alvilia.imogen.builder.net.ReplyMessage;
import com.alvilia.imogen.coordinator.SlaveResult;
import com.alvilia.imogen.channel.state.ReadingStringState;
import com.alvilia.imogen.channel.state.StateMachine;
import com.alvilia.imogen.slave.Slave;
import com.alvilia.imogen.utils.Settings;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.channels.SocketChannel;

import org.apache.log4j.h;

/**
 * The CoordinatorConnection is held by the Slave to receive requests from, and send status information to, the
 * Coordinator
 * 
 */
public class CoordinatorConnection extends StateMachine {

	private final static h logger = h.a(CoordinatorConnection.class);
	private final InetAddress address;
	final ReadingStringState sender;
	private final StatusSender statusSender;
	private final Slave slave;
	private final KeepAliveThread keepAlive;

	/**
	 * Create a new CoordinatorConnections
	 * 
	 * @param slave -
	 *            the local Slave
	 * @param commands -
	 *            the channel over which commands from the Coordinator will be sent
	 * @param status -
	 *            the channel over which information updates will be sent to the Coordinator
	 */
	public CoordinatorConnection(final Slave slave, SocketChannel commands, SocketChannel status) {
		super(commands, 2048);
		address = commands.socket().getInetAddress();
		statusSender = new StatusSender(slave, this, status);
		keepAlive = new KeepAliveThread(this);
		this.slave = slave;
		{
			sender = new CommandReceiver(this);
			start(new InfoSender(this, slave));
		}
		logger.e("Receiving commands from coordinator " + AddressUtils.format(commands.socket().getInetAddress()));
	}

	@Override
	protected final void onError(IOException problem) {
		logger.e("Coordinator connection broken: " + problem);
		slave.setCoordinatorConnection(null);
		keepAlive.closed = true;
		try {
			keepAlive.thread.interrupt();
			keepAlive.thread.join();
		} catch (InterruptedException e1) {
		}
		statusSender.close();
		slave.restart();
	}

	/**
	 * Handles a command from the Coordinator
	 * 
	 * @param command -
	 *            the command
	 */
	final void handleCommand(Settings command) {
		String request = (String) command.get("request");
		InetAddress sender = null;
		try {
			sender = InetAddress.getByName((String) command.get("from"));
		} catch (UnknownHostException e) {
			e.printStackTrace();
			request = null;
		}
		if (request != null) {
			ReplyMessage message = new ReplyMessage(sender, request);
			message.acknowledge(true);
			if (logger.b())
				logger.a("Coordinator Request: " + request);
			slave.getStatus().handleRequest(message);
		} else {
			logger.f("Null request?");
		}
	}

	@Override
	public final String describe() {
		return "Slave -> Coordinator";
	}

	/**
	 * Add a status update to the queue
	 * 
	 * @param result -
	 *            the update
	 */
	public final synchronized void enqueue(final SlaveResult result) {
		statusSender.send(result);
	}

	/**
	 * Sends an indication that this Slave has just completed a Job
	 */
	public final synchronized void sendJobDone() {
		statusSender.send(SlaveResult.JobDone);
	}

	public final synchronized void sendKeepAlive() {
		statusSender.send(SlaveResult.KeepAlive);
	}

	/**
	 * Get the address of the Coordinator
	 * 
	 * @return address the address of the Coordinator
	 */
	public final InetAddress getAddress() {
		return address;
	}
}
