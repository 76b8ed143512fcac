/*
 * Parses the text read by the base string state as a string map and decides whether to accept the
 * connecting host. Each rejection pushes a RejectResponse carrying a reason. On acceptance it
 * collects the team's tools named in the request whose required version is at most the sender's,
 * leaves the machine waiting, and queues a handshake on the Nexus.
 */
package com.alvilia.imogen.builder.remote;

import com.alvilia.imogen.Environment;
import com.alvilia.imogen.VersionUtil;
import com.alvilia.imogen.discovery.HostName;
import com.alvilia.imogen.io.nexus.Nexus;
import com.alvilia.imogen.d.a.socketstate.ChannelStateMachine;
import com.alvilia.imogen.d.a.socketstate.ReadStringState;
import com.alvilia.imogen.d.a.socketstate.WaitingState;
import com.alvilia.imogen.utils.StringMap;

import java.nio.channels.SocketChannel;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

final class ReadingParamsState extends ReadStringState
{
	public ReadingParamsState(SlaveConnection conn, int id)
	{
		this.context = conn;
		this.id = id;
	}

	@Override
	public final void exit(ChannelStateMachine machine)
	{
		super.exit(machine);
		SocketChannel channel = (SocketChannel) this.context.getChannel();
		Recruiter owner = this.context.listener.getParent();
		WorkerSettings settings = owner.getSettings();
		String message = this.getText();
		StringMap map = StringMap.deserialize(message);
		// Only the presence of the key matters, not its value.
		boolean isPrimary = map.get("coordinator") != null;
		HostRegistry registry = this.context.listener.getHostRegistry();
		HostName host = this.context.host;
		WorkerInfo info = registry.getHost(host);
		// A host the registry already knows, with at least one task, counts as priority.
		boolean isPriority = info != null && info.getTaskCount() > 0;
		// A limit of -1 means no cap; with limit 4, countWorking 4 gives 3 < 4 and passes, while 5
		// gives 4 < 4 and fails.
		boolean underLimit = settings.getLimit() == -1 || registry.countWorking() - 1 < settings.getLimit();
		// Checks run in a fixed order, so the first failing one decides the reason sent back.
		if (!this.context.listener.getParent().hasToolSets())
		{
			machine.pushState(new RejectResponse(this.context, "No distributable jobs pending"));
		}
		else if (!(isPrimary || isPriority || underLimit))
		{
			machine.pushState(new RejectResponse(this.context, "Too many hosts connected"));
		}
		else if (this.context.host.isLocal() != settings.isAllowed())
		{
			machine.pushState(new RejectResponse(this.context, "Local"));
		}
		else
		{
			String version = (String) map.get("version");
			if (SlaveListener.isVersionSupported(version))
			{
				machine.pushState(new RejectResponse(this.context, "Bad Version"));
			}
			else
			{
				StringMap tools = StringMap.deserialize((String) map.get("tools"));
				String teamName = (String) map.get("team");
				TeamToolSets team = owner.getOrCreateTeam(teamName);
				Set tags = new HashSet();
				// Only the keys of the tools map are used; their values are ignored.
				Iterator i = tools.keySet().iterator();
				while (i.hasNext())
				{
					String name = (String) i.next();
					Environment env = team.findTool(name);
					// Names the team does not know are skipped, as are tools needing a newer
					// version than the host reports.
					if (env != null && VersionUtil.isVersionAtMost(env.getRequiredVersion(), version))
					{
						tags.add(env);
					}
				}
				machine.pushState(WaitingState.INSTANCE);
				Nexus.getInstance().unregister(machine);
				Nexus.getInstance().enqueue(new SlaveHandshake(this, channel, map, tags));
			}
		}
	}

	@Override
	public final String toString()
	{
		return "ReadingParams";
	}
	int id;
	final SlaveConnection context;
}
