/*
 * Carries a numbered text message over UDP, written as a type line, a sequence line and then the
 * body. Outgoing messages are built from their three parts, while incoming ones are parsed from a
 * packet or string, record the sender and mark it trusted when NetworkUtils reports it as local. A
 * bad header or an unexpected type sets sequence to -1 rather than throwing.
 */
package com.alvilia.imogen.builder.net;

import com.alvilia.imogen.error.BuildException;
import com.alvilia.imogen.system.NetworkUtils;

import java.net.DatagramPacket;
import java.net.InetAddress;

public class Message2
{
    private int messageType;
    private InetAddress address;
    public int sequence;
    public String body;
    /**
     * Stays false for locally built messages and is set only from the sender's address on receipt.
     */
    public boolean trusted = false;

    protected Message2(final int messageType, final int sequence, final String body)
    {
        super();
        this.messageType = messageType;
        this.sequence = sequence;
        this.body = body;
    }

    protected Message2(final int expectedType, final DatagramPacket packet)
    {
        this.address = packet.getAddress();
        this.trusted = NetworkUtils.isLocalPacket(packet);
        final String s = new String(packet.getData(), 0, packet.getLength());
        parse(expectedType, s);
        // The limit applies to the re-serialized form in default-charset bytes, not to the raw
        // packet length, so a message that failed to parse is measured with its body as "null".
        if (toWireString().getBytes().length > 1024)
        {
            throw new BuildException("Max message length exceeded!");
        }
    }

    protected Message2(final int expectedType, final InetAddress address, final String s)
    {
        this.address = address;
        this.trusted = NetworkUtils.isLocalAddress(address);
        parse(expectedType, s);
        if (toWireString().getBytes().length > 1024)
        {
            throw new BuildException("Max message length exceeded!");
        }
    }

    /**
     * For "3\n7\nhi" with expectedType 3, this gives type 3, sequence 7 and body "hi". A missing
     * second newline leaves sequence -1 and body null.
     */
    private void parse(final int expectedType, final String s)
    {
        int eolIndex;
        if ((eolIndex = s.indexOf("\n")) == -1)
        {
            this.sequence = -1;
            return;
        }
        final String header = s.substring(0, eolIndex);
        final String message = s.substring(eolIndex + 1);
        if ((eolIndex = message.indexOf("\n")) == -1)
        {
            this.sequence = -1;
            return;
        }
        final String sequenceText = message.substring(0, eolIndex);
        try
        {
            final int type = Integer.parseInt(header);
            if (type == expectedType)
            {
                this.messageType = type;
            }
            else
            {
                this.sequence = -1;
                return;
            }
            this.sequence = Integer.parseInt(sequenceText);
            // The pre-increment skips the second newline, and the body keeps any later newlines
            // unchanged.
            this.body = message.substring(++eolIndex);
        }
        catch (final NumberFormatException ex)
        {
            this.sequence = -1;
        }
    }

    /**
     * This produces the same layout that parse reads, so parsing the result gives back the same
     * type, sequence and body.
     */
    public final String toWireString()
    {
        final StringBuilder buf = new StringBuilder(256);
        buf.append(messageType).append("\n");
        buf.append(sequence).append("\n");
        buf.append(body);
        return buf.toString();
    }

    @Override
    public String toString()
    {
        final StringBuilder buf = new StringBuilder(256);
        buf.append('\'').append(messageType).append('.');
        buf.append(sequence).append(',');
        buf.append(body);
        buf.append('\'');
        return buf.toString();
    }

    public final InetAddress getAddress()
    {
        return address;
    }
}
