/*
 * Tells the peer to close one stream, naming its connection id and an optional reason. serialize
 * writes the type id byte, the int id and the reason as a UTF string, and deserializeFrom reads
 * the id and reason back from after the type byte.
 */
package org.braretec.tunnelyP2p.protocol;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * STREAM_CLOSE - Close a TCP stream.
 */
public class StreamCloseMessage extends ProtocolMessage {
    private final int connectionId;
    private final String reason;

    public StreamCloseMessage(int connectionId, String reason) {
        super(ProtocolMessage.MessageType.STREAM_CLOSE);
        this.connectionId = connectionId;
        this.reason = reason;
    }

    public int getConnectionId() { return connectionId; }
    public String getReason() { return reason; }

    @Override
    public byte[] serialize() throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        dos.writeByte(type.getId());
        dos.writeInt(connectionId);
        // A null reason is sent as an empty string and read back as null, so a reason of "" also
        // arrives as null.
        dos.writeUTF(reason != null ? reason : "");
        return baos.toByteArray();
    }

    public static StreamCloseMessage deserializeFrom(DataInputStream dis) throws IOException {
        int connId = dis.readInt();
        String reason = dis.readUTF();
        return new StreamCloseMessage(connId, reason.isEmpty() ? null : reason);
    }
}
