/*
 * First handshake step on a slave connection: reads one int command and pushes the state that
 * handles it.
 */
package com.alvilia.imogen.builder.slaves;

import com.alvilia.collect.AddressUtils;
import com.alvilia.imogen.channel.state.ClosedState;
import com.alvilia.imogen.channel.state.ReadingIntState;
import com.alvilia.imogen.channel.state.StateMachine;

final class ReadingModeState extends ReadingIntState
{
    private ClientConnection slave;

    ReadingModeState(final ClientConnection slave) {
        super();
        this.slave = slave;
    }

    @Override
    public final void onExit(final StateMachine machine) {
        final int command = this.getValue();
        // -1 logs a stop request and closes. 1 reads an id and then parameters. 2 reads excuses. 3
        // starts keep-alive handling. Any other value is logged, and the connection is closed.
        switch (command) {
            case -1: {
                this.slave.server.log("Told to stop by " + AddressUtils.format(this.slave.address));
                machine.push(ClosedState.INSTANCE);
                break;
            }
            case 1: {
                machine.push(new ReadingIdState(this.slave));
                break;
            }
            case 2: {
                machine.push(new ExcuseReader(this.slave));
                break;
            }
            case 3: {
                // A keep-alive from an address with no registered Host has nothing to refresh, so
                // the connection is closed instead.
                final Host registry = HostRegistry.getInstance().find(this.slave.address);
                if (registry != null) {
                    machine.push(new KeepAliveHandler(registry, machine));
                    break;
                }
                machine.push(ClosedState.INSTANCE);
                break;
            }
            default: {
                this.slave.server.log("Unknown command " + command + " from " + AddressUtils.format(this.slave.address));
                machine.push(ClosedState.INSTANCE);
                break;
            }
        }
    }

    @Override
    public final String toString() {
        return "ReadingMode";
    }
}
