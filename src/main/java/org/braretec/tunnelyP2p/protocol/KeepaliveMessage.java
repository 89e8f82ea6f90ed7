/*
 * A heartbeat carrying one timestamp. Its serialized form is always nine bytes, the type id byte
 * followed by the big-endian eight-byte long, and deserializeFrom reads just the long, so the
 * caller must have consumed the type byte already.
 */
package org.braretec.tunnelyP2p.protocol;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * KEEPALIVE - Simple heartbeat message.
 */
public class KeepaliveMessage extends ProtocolMessage {
    private final long timestamp;

    public KeepaliveMessage(long timestamp) {
        super(ProtocolMessage.MessageType.KEEPALIVE);
        this.timestamp = timestamp;
    }

    public long getTimestamp() { return timestamp; }

    @Override
    public byte[] serialize() throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        dos.writeByte(type.getId());
        dos.writeLong(timestamp);
        return baos.toByteArray();
    }

    public static KeepaliveMessage deserializeFrom(DataInputStream dis) throws IOException {
        // readLong throws EOFException if fewer than eight bytes remain.
        long timestamp = dis.readLong();
        return new KeepaliveMessage(timestamp);
    }
}
