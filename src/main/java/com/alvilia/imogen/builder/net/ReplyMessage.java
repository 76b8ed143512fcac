/*
 * A Message2 whose constructors all pass the fixed type code 4103 to the superclass, plus an
 * acknowledgement flag that starts false. The opcode-only constructor sends empty data.
 */
package com.alvilia.imogen.builder.net;

import java.net.DatagramPacket;
import java.net.InetAddress;

public final class ReplyMessage extends Message2
{
    private boolean acknowledged;

    public ReplyMessage(int opcode, String data)
    {
        super(4103, opcode, data);
    }

    public ReplyMessage(int opcode)
    {
        this(opcode, "");
    }

    public ReplyMessage(DatagramPacket packet)
    {
        super(4103, packet);
    }

    public ReplyMessage(InetAddress address, String data)
    {
        super(4103, address, data);
    }

    public final boolean isAcknowledged()
    {
        return acknowledged;
    }

    public final void acknowledge(boolean ack)
    {
        acknowledged = ack;
    }
}
