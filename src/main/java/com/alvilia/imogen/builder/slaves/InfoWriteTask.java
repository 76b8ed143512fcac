/*
 * Writes one string of host settings to the channel and then hands control to Client.nextState;
 * the settings are collected as key-value pairs and serialized with the '|' character.
 */
package com.alvilia.imogen.builder.slaves;

import com.alvilia.imogen.ImogenProperties;
import com.alvilia.imogen.channel.state.StateMachine;
import com.alvilia.imogen.channel.state.WritingStringState;
import com.alvilia.imogen.system.NetworkUtils;
import com.alvilia.imogen.utils.Platform;
import com.alvilia.imogen.utils.Settings;

/**
 * State that sends this host's version, operating system and address.
 */
final class InfoWriteTask extends WritingStringState
{
    private Client owner;

    InfoWriteTask(Client owner)
    {
        this.owner = owner;
    }

    @Override
    public final void onEnter(StateMachine stateMachine)
    {
        Settings info = new Settings();
        info.put("version", ImogenProperties.VERSION);
        info.put("os", Platform.getPlatformName());
        // The "mac" entry holds the name resolved for the local address.
        info.put("mac", NetworkUtils.resolveName(NetworkUtils.getLocalAddress()));

        setString(info.serialize('|'));
        super.onEnter(stateMachine);
    }

    @Override
    public final void onExit(StateMachine stateMachine)
    {
        // The superclass exit runs first, before the next state is chosen.
        super.onExit(stateMachine);

        Client.nextState(this.owner);
    }

    @Override
    public final String toString()
    {
        return "Writing Info";
    }
}
