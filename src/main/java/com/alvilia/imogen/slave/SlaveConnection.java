/*
 * Runs one worker's network session with a build server. fire connects a socket channel, sends a
 * handshake, then loops reading integer command codes until told to disconnect or stopped. Each
 * job command brings output slots, a working directory, dependency slots, tools and a settings
 * string; the worker then fetches the dependency files it lacks, runs the tools in a shell
 * context, rewrites root path prefixes inside the outputs, and writes back a result code and any
 * changed outputs. Progress goes to observers as status strings. start launches the worker thread
 * built around this object, stop ends the session from outside, and join waits for the thread.
 */
package com.alvilia.imogen.slave;

import com.alvilia.collect.PathUtils;
import com.alvilia.imogen.ShellType;
import com.alvilia.imogen.Tool;
import com.alvilia.imogen.Workspace;
import com.alvilia.imogen.builder.builtin.CommandRunner;
import com.alvilia.imogen.builder.builtin.LogSink;
import com.alvilia.imogen.builder.net.ChannelWriter;
import com.alvilia.imogen.builder.net.Compression;
import com.alvilia.imogen.builder.net.SocketFileReader;
import com.alvilia.imogen.error.LocatedException;
import com.alvilia.imogen.exceptions.WrappedBuildException;
import com.alvilia.imogen.io.IoUtils;
import com.alvilia.imogen.shell.ShellContext;
import com.alvilia.imogen.slave.management.Manageable;
import com.alvilia.imogen.utils.BugReporter;
import com.alvilia.imogen.utils.Binary;
import com.alvilia.imogen.utils.Callback;
import com.alvilia.imogen.utils.Platform;
import com.alvilia.imogen.utils.SafeThread;
import com.alvilia.imogen.utils.Settings;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Observable;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

public class SlaveConnection extends Observable implements Manageable, Callback {
	private static final org.apache.log4j.h log = org.apache.log4j.h.a(SlaveConnection.class);

	private final InetAddress address;
	private String name;
	/**
	 * Opened in fire and closed by closeStreams together with reader and writer.
	 */
	private SocketChannel channel;
	private final CommandRunner session;
	private final int workerId;
	private SocketFileReader reader;
	/**
	 * Null until fire has connected; shares the channel with reader.
	 */
	ChannelWriter writer;
	/**
	 * Volatile because stop sets it while the worker thread reads it in the command loop and in
	 * runCommands.
	 */
	private volatile boolean stopped;

	/**
	 * Mapping of server file paths -> client file paths
	 * array indices used are 2 = server path, 3 = client path
	 */
	private String[] paths, cygPaths, unixPaths;

	/**
	 * Mapping of client file paths -> server file paths
	 */
	private String[] reversePaths, cygReversePaths, unixReversePaths;
	/**
	 * Prefix used to build the normalized working directory handed to the shell.
	 */
	private String localRoot;

	/**
	 * The slave whose command we're executing.
	 */
	private final Slave slave;

	private Thread worker;

	/**
	 * The last time waiting for a job started
	 */
	private volatile long waitStartTime;
	private boolean verbose;
	/**
	 * True only while the worker is blocked reading the next command code.
	 */
	private volatile boolean waitingForCommand;
	/**
	 * Chosen once in the constructor from the verbose option.
	 */
	private LogSink listener;
	private SlaveConfig config;

	/**
	 * Allocates the six four-slot path arrays, whose slots 2 and 3 are filled by runCommandLoop;
	 * the worker thread is created here but runs only after start.
	 */
	public SlaveConnection(Slave slave, SlaveConfig config, int workerId, InetAddress address, String name) {
		this.workerId = workerId;
		this.address = address;
		this.name = name;
		this.slave = slave;
		this.config = config;
		verbose = slave.getOptions().isVerbose();
		stopped = false;

		localRoot = config.getLocalRoot();

		paths = new String[4];
		unixPaths = new String[4];
		cygPaths = new String[4];
		reversePaths = new String[4];
		unixReversePaths = new String[4];
		cygReversePaths = new String[4];
		session = new CommandRunner(this.toString());
		if (slave.getOptions().isVerbose()) {
			listener = new SessionOutputListener(this);
		} else {
			listener = new SessionLogListener(this);
		}
		
		worker = new SafeThread(this);
		worker.setName("SlaveWorker " + workerId);
	}

	/**
	 * Closing the streams makes a pending readInt fail, which the loop treats as a disconnect, and
	 * cancelling the session ends a running tool. Observers are removed before the last
	 * notification, so "Stopped" reaches only the log, and only in verbose mode.
	 */
	public final void stop() {
		notifyStatus("Stopping");
		stopped = true;
		closeStreams();
		session.cancel();
		deleteObservers();
		notifyStatus("Stopped");
	}

	/**
	 * Observable delivers nothing unless setChanged is called first.
	 */
	private void notifyStatus(String status) {
		setChanged();
		notifyObservers(status);
		if (verbose) { logMessage(status); }
	}

	private void closeStreams() {
		IoUtils.closeQuietly(reader);
		IoUtils.closeQuietly(writer);
		IoUtils.closeQuietly(channel);
	}

	public final void logMessage(String message) {
		log.e(worker.getId() + " " + message);
	}
	
	private void logVerbose(String message) {
		if (verbose) { logMessage(message); }
	}

	/**
	 * Returns true without touching the file when the shell type is None. Normal uses the native
	 * prefix pair; any other type uses the Cygwin pair. Binary.replace counts as success only when
	 * it returns 0. A link error becomes an IOException; any other throwable is reported with the
	 * file attached and gives false.
	 */
	private boolean relocateFile(ShellType normalizeShell, WorkerSlot slot) throws IOException {
		boolean success = true;
		if (normalizeShell == ShellType.None) {
			// don't do anything
		} else {
			String from = (normalizeShell == ShellType.Normal) ? paths[2] : cygPaths[2];
			String to = (normalizeShell == ShellType.Normal) ? paths[3] : cygPaths[3];
			try {
				success = (Binary.replace(slot.getEntry().getPath(), from, to) == 0);
			} catch (UnsatisfiedLinkError link) {
				throw new IOException(link.toString());
			} catch (Throwable e) {
				String msg = "Exception thrown whilst fixing up " + e + slot.getEntry().getPath() + " '" + from + "' -> '" + to + "'";
				Error error = new Error(msg);
				error.setStackTrace(e.getStackTrace());
				BugReporter.reportWithAttachment(error, slot.getEntry().getFile());
				e.printStackTrace();
				success = false;
			}
		}
		return success;
	}

	/**
	 * Connects to port 8111 and hands over to the command loop. On IOException the streams are
	 * closed silently; other exceptions are logged first.
	 */
	public final void fire() {
		try {
			notifyStatus("Connecting to " + address.getHostAddress());
			channel = SocketChannel.open();
			channel.socket().setSoTimeout(5000);
			channel.connect(new InetSocketAddress(address, 8111));
			if (!channel.isConnected()) { throw new IOException("Client not connected"); }
			this.writer = new ChannelWriter(channel);
			reader = new SocketFileReader(channel, ByteBuffer.allocateDirect(65536));
			this.runCommandLoop();
		} catch (IOException e) {
			closeStreams();
		} catch (Exception e1) {
			log.b(e1, e1);
			closeStreams();
		}
	}

	private void runCommandLoop() {
		/*
		 * Set up the path mapping array
		 */
		paths[2] = SlaveConnection.withTrailingSeparator(config.getServerRoot());
		paths[3] = SlaveConnection.withTrailingSeparator(config.getLocalRoot());

		// Relocation swaps the server prefix for the local one inside output files, so roots whose
		// prefixes differ in length are refused; e.g. C:\src\ and E:\obj\ both have 7 characters
		// and pass.
		if (paths[2].length() != paths[3].length()) {
			throw new WrappedBuildException("File paths length differ (cannot relocate): '" + paths[2] + "' != '" + paths[3] + "'");
		}

		/*
		 * Unix versions use forward slashes for the server path
		 */
		unixPaths[2] = paths[2].replace('\\', '/');
		unixPaths[3] = paths[3];

		/*
		 * Cygwin versions are /cygdrive/<drive>/
		 */
		cygPaths[2] = "/cygdrive/" + Character.toLowerCase(config.getServerRoot().charAt(0)) + "/";
		cygPaths[3] = "/cygdrive/" + Character.toLowerCase(config.getLocalRoot().charAt(0)) + "/";

		/* reverse native map */
		reversePaths[2] = paths[3];
		reversePaths[3] = paths[2];

		/* reverse unix map */
		unixReversePaths[2] = unixPaths[3];
		unixReversePaths[3] = unixPaths[2];

		/* reverse cygwin map */
		cygReversePaths[2] = cygPaths[3];
		cygReversePaths[3] = cygPaths[2];

		int command = -1;
		try {
			// Initialize the connection
			notifyStatus("Connected");
			// Handshake: the integer 1, this worker's id and its name, flushed before waiting for
			// commands.
			writer.writeInt(1);
			writer.writeInt(this.workerId);
			writer.writeString(name);
			writer.flush();

			/*
			 * Await commands
			 */
			while (!stopped) {
				Workspace workspace;
				Tool[] commands;
				WorkerSlot[] outputs;
				WorkerSlot[] dependencies;
				int dependentCount = 0;
				int missingCount = 0;
				String status = "Waiting for command";
				notifyStatus(status);
				waitStartTime = System.currentTimeMillis();
				waitingForCommand = true;

				// A failed read is turned into code -1, so a closed or broken connection ends the
				// loop like a disconnect command.
				try {
					command = reader.readInt();
				} catch (IOException e) {
					command = -1;
				}
				waitingForCommand = false;

				switch (command) {
				case -1:
					logVerbose("Told to disconnect");
					stopped = true;
					break;
				case 1:
					/*
					 * Receive Command
					 */
					notifyStatus("Receiving command");
					workspace = config.getWorkspace();

					if (this.slave.getMonitor() != null) {
						setChanged();
						this.notifyObservers();
					}

					// The server's status text replaces the waiting message and is shown once
					// dependencies have arrived.
					status = reader.readString();
					int numGroups = reader.readInt();
					outputs = new WorkerSlot[numGroups];
					logVerbose(outputs.length + " outputs");
					for (int i = 0; i < outputs.length; i++) {
						outputs[i] = new WorkerSlot(workspace, reader);
						logVerbose("Output: " + outputs[i]);
					}

					String workDirectory = reader.readString();
					logVerbose("Working directory: " + workDirectory);
					// Rejects directories that canonicalize outside the workspace, such as
					// "../other", before anything is created on disk.
					if (!isInsideDirectory(workspace.getWorkspacePath(), workDirectory)) {
						throw new IOException("Working directory outside workspace: " + workDirectory);
					}
					String normalWorkDirectory = PathUtils.normalizePath(localRoot + File.separator + workDirectory) + '/';
					// ensure the working directory exists in the workspace
					PathUtils.createDirectories(workspace.getWorkspacePath() + File.separator + workDirectory);

					numGroups = reader.readInt();
					dependencies = new WorkerSlot[numGroups];
					logVerbose(dependencies.length + " dependencies");
					for (int i = 0; i < dependencies.length; i++) {
						dependencies[i] = new WorkerSlot(workspace, reader);
						logVerbose("Dependency: " + dependencies[i]);
						dependentCount++;
					}

					numGroups = reader.readInt();
					commands = new Tool[numGroups];
					logVerbose(commands.length + " commands");
					for (int i = 0; i < commands.length; i++) {
						commands[i] = new Tool(reader);
						logVerbose("Command: " + commands[i]);
					}

					// environment, relocate, timeout and msErrors are read without defaults;
					// reportLaunch counts as true only when it is the string "true", and
					// interruptible defaults to true.
					Settings settings = Settings.parse(reader.readString());
					String environment = (String) settings.get("environment");
					ShellType normalizeShell = ShellType.valueOf((String) settings.get("relocate"));
					ShellType.valueOf(settings.getString("prelocate", "None"));
					long timeout = Long.parseLong((String) settings.get("timeout"));
					boolean msErrors = ((String) settings.get("msErrors")).equals("true");
					String launchStr = (String) settings.get("reportLaunch");
					boolean reportLaunch = launchStr != null && launchStr.equals("true");
					boolean interruptible = settings.getBoolean("interruptible", true);

					// The shared counter is decremented in the finally below, so it returns to its
					// earlier value even when the job throws.
					if (!interruptible) {
						slave.getNonInterruptibleJobs().incrementAndGet();
						log.f("Non-interruptible job started");
					}

					if (!slave.isInterruptible()) {
						int i = slave.getNonInterruptibleJobs().get();
						log.f("Slave non-interruptible... (" + i + ")");
					}

					/*
					 * Execute the Commands
					 */
					try {
						boolean verbose = slave.getOptions().isVerbose();
						// Order matters: dependencies must arrive before the tools run, and
						// relocation only happens when every counted tool succeeded.
						missingCount = receiveFiles(workspace, missingCount, dependencies, verbose);
						notifyStatus(status);
						int result = 0;

						waitForIdle();

						result = runCommands(workspace, workDirectory, normalWorkDirectory, commands, timeout, msErrors, reportLaunch, environment);
						if (result == 0) {
							result = relocateAll(outputs, normalizeShell);
						}
						logMessage("Job Result: " + result);
						String reportStatus = null;

						/*
						 * Report Complete
						 */
						writer.writeString(reportStatus);
						writer.writeInt(result);

						if (this.slave.getMonitor() != null) {
							setChanged();
							notifyObservers();
						}

						/*
						 * Send modified files
						 */
						if (result == 0) {
							sendChangedFiles(outputs, verbose);
						}
						writer.flush();
						slave.recordDependencies(dependentCount, missingCount);
					} finally {
						if (!interruptible) {
							slave.getNonInterruptibleJobs().decrementAndGet();
						}
					}
					break;
				default:
					// An unknown code ends the session through the IOException handler below.
					throw new IOException("Bad server command: " + command);
				}
			}
		} catch (IOException e) {
			System.out.println("Disconnected: " + e.toString());
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			// Runs however the loop ends: any running tool is cancelled, the streams are closed
			// and observers see "Idle".
			session.cancel();
			closeStreams();
			notifyStatus("Idle");
		}
	}

	/**
	 * Only on Windows with the waitIdle option. Polls once a second; with count starting at 20
	 * there are at most 20 sleeps before "Not idle" is thrown, which ends the session. An
	 * interrupted sleep is printed and polling continues.
	 */
	private void waitForIdle() throws IOException {
		if (Platform.isWindows() && slave.getOptions().isWaitIdle()) {
			if (!slave.isIdle()) {
				log.e("Waiting for idleness...");
				// poll once a second, giving up after 20 attempts
				int count = 20;
				do {
					if (count-- <= 0) { throw new IOException("Not idle"); }
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} while (!slave.isIdle());
			}
		}
	}

	/**
	 * Each output is rescanned first so a file the tools just wrote is seen. Outputs that do not
	 * exist are skipped, and any failed relocation sets the result to 1 while the remaining
	 * outputs are still processed.
	 */
	private int relocateAll(WorkerSlot[] outputs, ShellType normalizeShell) {
		int result = 0;
		for (WorkerSlot slot : outputs) {
			// Force scanning of file
			slot.getEntry().refresh();
			if (slot.getEntry().exists()) {
				try {
					/*
					 * Relocate each file
					 */
					relocateFile(normalizeShell, slot);
					if (!relocateFile(normalizeShell, slot)) {
						log.f("Failed to relocate " + slot);
						result = 1;
					}
				} catch (IOException e) {
					log.d("Failed to relocate " + slot, e);
					result = 1;
				}
			}
		}
		return result;
	}

	/**
	 * Writes one boolean per output, in slot order; a modified output is followed by its CRC and
	 * its uncompressed contents. A modified output that no longer exists aborts the job with a
	 * WrappedBuildException.
	 */
	private void sendChangedFiles(WorkerSlot[] outputs, boolean verbose) {
		boolean modified;
		logVerbose("Sending changed files...");
		for (WorkerSlot slot : outputs) {
			modified = !slot.isSessionMatch();
			writer.writeBoolean(modified);
			if (modified) {
				if (verbose) {
					notifyStatus("Sending " + slot.getEntry().getName());
				}
				if (!slot.getEntry().exists()) { throw new WrappedBuildException("File was deleted by tool?!"); }
				writer.writeLong(slot.getEntry().getCrc().longValue());
				writer.writeFile(slot.getEntry().getFile(), Compression.DONT_COMPRESS);
			} else if (verbose) {
				notifyStatus("Skipping " + slot.getEntry().getName());
			}
		}
	}

	/**
	 * Prepends worker variables to the server's environment, e.g. worker 2 of 4 gives
	 * "IMOGEN_WORKER_ID=2\nIMOGEN_NUM_WORKERS=4\n" in front. Returns 3001 if the shell context
	 * cannot be built. Otherwise it stops at the first nonzero result from a tool not marked
	 * ignore-fail, and returns 1001 after stop.
	 */
	private int runCommands(Workspace workspace, String workDirectory, String normalWorkDirectory, Tool[] commands, long timeout, boolean msErrors,
			boolean reportLaunch, String environment) {

		environment = "IMOGEN_WORKER_ID=" + this.workerId + "\nIMOGEN_NUM_WORKERS=" + slave.getWorkerCount() + "\n" + environment;
		int result = 0;
		ShellContext shell = null;

		try {
			shell = new ShellContext(workspace, workDirectory, normalWorkDirectory, environment);
		} catch (LocatedException e) {
			listener.reportError(e.getMessage());
			result = 3001;
			return result;
		}

		for (int i = 0; i < commands.length && result == 0 && !stopped; i++) {
			Tool command = commands[i];
			logMessage("(cd " + workDirectory + ") " + command);
			int commandResult = this.session.runCommand(shell, command, msErrors, timeout, listener, reportLaunch);
			if (!command.isIgnoreFail()) {
				result = commandResult;
			}
			logVerbose("Command Result: " + commandResult);
		}

		if (stopped) {
			writer.writeString("Build cancelled");
			result = 1001;
		}
		return result;
	}

	/**
	 * Holds the workspace lock for the whole exchange. Sends one byte per dependency: 0 if it
	 * already matches; otherwise the cache is asked for it, and it is marked 1 if absent (counted
	 * as missing) or still mismatched after refresh. E.g. one matching, one cached and matching,
	 * one uncached gives {0,0,1} and adds 1 to missingCount.
	 */
	private int receiveFiles(Workspace workspace, int missingCount, WorkerSlot[] dependencies, boolean verbose) {
		synchronized (workspace) {
			byte[] requires = new byte[dependencies.length];
			for (int i = 0; i < dependencies.length; i++) {
				if (!dependencies[i].isSessionMatch()) {
					boolean present = slave.getCache().removeOutput(workspace.getWorkspacePath(), dependencies[i]);
					if (!present) {
						requires[i] = 1;
						logVerbose("Require: " + dependencies[i].getEntry().getName());
						missingCount++;
					} else {
						dependencies[i].getEntry().refresh();
						if (!dependencies[i].isSessionMatch()) {
							requires[i] = 1;
						} else {
							requires[i] = 0;
						}
					}
				} else {
					requires[i] = 0;
				}
			}

			/*
			 * Send which files are required
			 */
			writer.writeBytes(requires);
			writer.flush();
			/*
			 * Receive uncached files
			 */
			for (WorkerSlot dependency : dependencies) {
				if (!dependency.isSessionMatch()) {
					// Receive the files
					logMessage("Receiving " + dependency.getEntry().getFile());
					reader.receiveFile(dependency.getEntry().getFile());
					dependency.getEntry().refresh();
				} else if (verbose) {
					notifyStatus("Skipping " + dependency.getEntry().getName());
				}
			}
			return missingCount;
		}
	}

	public final void start() {
		worker.start();
	}

	/**
	 * Gives e.g. "SlaveConnection[id=3]", which the constructor also uses as the CommandRunner
	 * name.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(this.getClass().getSimpleName());
		builder.append("[");
		builder.append("id=").append(this.workerId);
		builder.append("]");
		return builder.toString();
	}

	/**
	 * Both paths are canonicalized so ".." and links are resolved before comparing. The separator
	 * on the prefix keeps /ws2 from counting as inside /ws, and an empty child resolves to the
	 * base itself and is accepted.
	 */
	private static boolean isInsideDirectory(String base, String child) throws IOException {
		String basePath = new File(base).getCanonicalPath();
		String targetPath = new File(basePath, child).getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.equals(basePath) || targetPath.startsWith(prefix);
	}

	private static String withTrailingSeparator(String c) {
		if (c.endsWith(File.separator)) {
			return c;
		} else {
			return c + File.separator;
		}
	}

	/**
	 * Returns the same name for every worker, whatever its id.
	 */
	@Override
	public ObjectName getObjectName() throws MalformedObjectNameException {
		return new ObjectName("Imogen Slave:id=worker");
	}

	/**
	 * If interrupted, the stack trace is printed and the method returns without waiting further.
	 */
	public final void join() {
		try {
			this.worker.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
