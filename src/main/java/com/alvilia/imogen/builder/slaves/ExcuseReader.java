/*
 * Reads a text excuse from an incoming connection; once reading ends, it logs the excuse with the
 * peer's address to the listener and as a warning, then closes the connection.
 */
package com.alvilia.imogen.builder.slaves;

import com.alvilia.collect.AddressUtils;
import com.alvilia.imogen.Logger2;
import com.alvilia.imogen.channel.state.ClosedState;
import com.alvilia.imogen.channel.state.ReadingStringState;
import com.alvilia.imogen.channel.state.StateMachine;

/**
 * Used to receive and report a build excuse.
 */
final class ExcuseReader extends ReadingStringState {
    private ClientConnection connection;

    ExcuseReader(ClientConnection connection) {
        super();
        this.connection = connection;
    }

    @Override
    public final void onExit(StateMachine machine) {
        StringBuilder builder;
        String message;
        (builder = new StringBuilder()).append(AddressUtils.format(connection.address)).append(": ");
        builder.append("Build excuse: ").append(getText());
        message = builder.toString();
        connection.server.log(message);
        Logger2.getInstance().warn(message);
        // Pushing the closed state ends the connection once the excuse has been reported.
        machine.push(ClosedState.INSTANCE);
    }

    public final String toString() {
        return "ReadingExcuse";
    }

}
