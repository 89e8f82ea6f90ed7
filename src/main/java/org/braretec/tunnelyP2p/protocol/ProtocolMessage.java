/*
 * Defines the shared wire framing for tunnel messages. Each subclass writes its own body after the
 * type id, using the protected helpers for length-prefixed byte arrays and UUIDs. The static
 * deserialize reads the leading unsigned byte, finds the type with that id, and hands the rest of
 * the stream to that type's deserializeFrom.
 */
package org.braretec.tunnelyP2p.protocol;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * Base of every tunnel message. On the wire a message is its type id byte followed by the body
 * its class writes; deserialize reads the type byte and hands the rest to that class.
 */
public abstract class ProtocolMessage {
    /**
     * Upper bound for a length-prefixed byte array, matching the framing limit of the tunnel.
     */
    private static final int MAX_ARRAY_LENGTH = 1_000_000;

    /**
     * The ids, not the declaration order, are the wire values, because lookup goes through getId.
     * Reordering constants is harmless, but changing an id breaks agreement with peers that use
     * the old one.
     */
    public enum MessageType {
        HANDSHAKE(1),
        AUTH_CHALLENGE(2),
        AUTH_RESPONSE(3),
        KEEPALIVE(4),
        STREAM_DATA(5),
        STREAM_ACK(6),
        STREAM_CLOSE(7),
        ERROR(8);

        private final int id;

        MessageType(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    protected final MessageType type;

    protected ProtocolMessage(MessageType type) {
        this.type = type;
    }

    public MessageType getType() {
        return type;
    }

    public abstract byte[] serialize() throws IOException;

    protected void writeByteArray(DataOutputStream dos, byte[] data) throws IOException {
        // Writes a four-byte big-endian length followed by the raw bytes, which is the exact
        // layout readByteArray expects.
        dos.writeInt(data.length);
        dos.write(data);
    }

    protected byte[] readByteArray(DataInputStream dis) throws IOException {
        int length = dis.readInt();
        // The length is checked before allocating, so a corrupt prefix cannot allocate a huge
        // array. For example, 2,000,000 fails here, while 1,000,000 and 0 are accepted.
        if (length < 0 || length > MAX_ARRAY_LENGTH) {
            throw new IOException("Invalid byte array length: " + length);
        }
        byte[] data = new byte[length];
        dis.readFully(data);
        return data;
    }

    protected void writeUUID(DataOutputStream dos, UUID uuid) throws IOException {
        dos.writeLong(uuid.getMostSignificantBits());
        dos.writeLong(uuid.getLeastSignificantBits());
    }

    protected UUID readUUID(DataInputStream dis) throws IOException {
        // Java evaluates arguments left to right, so the first long read becomes the most
        // significant half, mirroring writeUUID.
        return new UUID(dis.readLong(), dis.readLong());
    }

    public static ProtocolMessage deserialize(byte[] data) throws IOException {
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
        // The byte is read unsigned, so values 128 to 255 stay positive. An empty array throws
        // EOFException here.
        int id = dis.readUnsignedByte();
        for (MessageType t : MessageType.values()) {
            if (t.getId() != id) continue;
            return switch (t) {
                case HANDSHAKE -> HandshakeMessage.deserializeFrom(dis);
                case AUTH_CHALLENGE -> AuthChallengeMessage.deserializeFrom(dis);
                case AUTH_RESPONSE -> AuthResponseMessage.deserializeFrom(dis);
                case KEEPALIVE -> KeepaliveMessage.deserializeFrom(dis);
                case STREAM_DATA -> StreamDataMessage.deserializeFrom(dis);
                case STREAM_ACK -> StreamAckMessage.deserializeFrom(dis);
                case STREAM_CLOSE -> StreamCloseMessage.deserializeFrom(dis);
                case ERROR -> ErrorMessage.deserializeFrom(dis);
            };
        }
        // Reached for any first byte that matches no id, such as 0 or 9.
        throw new IOException("Unknown message type: " + id);
    }
}
