/*
 * Final handshake step: parses the slave's serialized settings. It rejects the slave, pushing the
 * closed state, when the host cap is reached, when its locality does not match the local-only
 * setting, or when its version is missing or listed as bad. Otherwise it matches the tools the
 * slave offers against its team's known tools and hands the channel to a ChannelConfigurer task.
 */
package com.alvilia.imogen.builder.slaves;

import com.alvilia.imogen.ToolPackage;
import com.alvilia.imogen.VersionUtil;
import com.alvilia.imogen.io.nexus.NioNexus;
import com.alvilia.imogen.channel.state.ClosedState;
import com.alvilia.imogen.channel.state.ReadingStringState;
import com.alvilia.imogen.channel.state.StateMachine;
import com.alvilia.imogen.channel.state.WaitingState;
import com.alvilia.imogen.system.NetworkUtils;
import com.alvilia.imogen.utils.Settings;

import java.nio.channels.SocketChannel;
import java.util.HashSet;
import java.util.Set;

final class ReadingParamsState extends ReadingStringState
{
    int mode;
    final ClientConnection slave;

    public ReadingParamsState(final ClientConnection slave, final int mode) {
        super();
        this.slave = slave;
        this.mode = mode;
    }

    @Override
    public final void onExit(final StateMachine machine) {
        final SocketChannel channel = (SocketChannel)this.slave.getChannel();
        final WorkerFinder finder = this.slave.server.getFinder();
        final FinderConfig config = finder.getSettings();
        final String text = this.getText();
        final Settings settings = Settings.parse(text);
        final boolean isCoordinator = settings.get("coordinator") != null;
        final HostRegistry reg = HostRegistry.getInstance();
        final boolean isBusy = reg.isBusy(this.slave.address);
        // -1 turns the cap off. Example: with a cap of 2 and 3 active hosts, 3 - 1 = 2 >= 2, so a
        // new host is refused. Coordinators and hosts already busy skip this test.
        final boolean tooBusy = config.getMaxHosts() != -1 && reg.countActiveHosts() - 1 >= config.getMaxHosts();
        if (!isCoordinator && !isBusy && tooBusy) {
            this.slave.server.log("Ignoring " + this.slave.address.getHostName() + " (too many hosts)");
            machine.push(ClosedState.INSTANCE);
            return;
        }
        // With local-only set, only local addresses pass; otherwise local addresses are refused.
        if (NetworkUtils.isLocalAddress(this.slave.address) != config.isLocalOnly()) {
            this.slave.server.log("Ignoring " + this.slave.address.getHostName() + " (local)");
            machine.push(ClosedState.INSTANCE);
            return;
        }
        final String version = (String)settings.get("version");
        if (version == null || SlaveListener.isBadVersion(version)) {
            this.slave.server.log("Ignoring " + this.slave.address.getHostName() + " (bad version)");
            machine.push(ClosedState.INSTANCE);
            return;
        }
        final String toolsText = (String)settings.get("tools");
        // The "tools" value is itself a serialized Settings whose keys are tool names; when it is
        // absent, no tools match.
        final Settings tools = (toolsText != null) ? Settings.parse(toolsText) : new Settings();
        // A missing or empty team name falls back to the finder's own team.
        final Team group = finder.getOrCreateTeam((String)settings.get("team"));
        final Set set = new HashSet();
        for (final String name : (Set<String>)tools.keySet()) {
            final ToolPackage machine2 = group.findMachine(name);
            // Keeps the tools the team knows whose required version does not exceed the slave's
            // version, compared as version codes (see VersionUtil).
            if (machine2 != null && VersionUtil.isVersionAtMost(machine2.getRequiredVersion(), version)) {
                set.add(machine2);
            }
        }
        // The machine is parked in WaitingState and cancelled on the nexus before the configurer
        // task is posted. The rest of the setup then runs as that task, which gets this state, the
        // channel, the settings and the matched tools.
        machine.push(WaitingState.INSTANCE);
        NioNexus.getInstance().cancel(machine);
        NioNexus.getInstance().post(new ChannelConfigurer(this, channel, settings, set));
    }

    @Override
    public final String toString() {
        return "ReadingParams";
    }
}
