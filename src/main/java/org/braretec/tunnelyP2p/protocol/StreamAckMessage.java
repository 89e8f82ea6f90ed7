/*
 * Acknowledges stream data by connection id and sequence number. serialize produces a fixed
 * nine-byte record, one type id byte then two big-endian ints, and deserializeFrom reads the two
 * ints in that order from after the type byte.
 */
package org.braretec.tunnelyP2p.protocol;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * STREAM_ACK - Acknowledge stream data.
 */
public class StreamAckMessage extends ProtocolMessage {
    private final int connectionId;
    private final int sequenceNumber;

    public StreamAckMessage(int connectionId, int sequenceNumber) {
        super(ProtocolMessage.MessageType.STREAM_ACK);
        this.connectionId = connectionId;
        this.sequenceNumber = sequenceNumber;
    }

    public int getConnectionId() { return connectionId; }
    public int getSequenceNumber() { return sequenceNumber; }

    @Override
    public byte[] serialize() throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        dos.writeByte(type.getId());
        dos.writeInt(connectionId);
        dos.writeInt(sequenceNumber);
        return baos.toByteArray();
    }

    public static StreamAckMessage deserializeFrom(DataInputStream dis) throws IOException {
        // The connection id comes before the sequence number, so reading them in the other order
        // would silently give each value to the wrong field.
        int connId = dis.readInt();
        int seqNum = dis.readInt();
        return new StreamAckMessage(connId, seqNum);
    }
}
