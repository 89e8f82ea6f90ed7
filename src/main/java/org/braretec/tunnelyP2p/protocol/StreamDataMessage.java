/*
 * Carries one encrypted chunk of a stream: the connection id, a sequence number, the nonce and the
 * ciphertext. serialize writes the type id byte, the two ints and then the two byte arrays, and
 * deserializeFrom reads them back in that order, starting after the type byte.
 */
package org.braretec.tunnelyP2p.protocol;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * STREAM_DATA - Encrypted TCP stream data.
 */
public class StreamDataMessage extends ProtocolMessage {
    private final int connectionId;
    private final int sequenceNumber;
    private final byte[] encryptedPayload;
    private final byte[] nonce;

    public StreamDataMessage(int connectionId, int sequenceNumber,
                            byte[] encryptedPayload, byte[] nonce) {
        super(ProtocolMessage.MessageType.STREAM_DATA);
        this.connectionId = connectionId;
        this.sequenceNumber = sequenceNumber;
        this.encryptedPayload = encryptedPayload;
        this.nonce = nonce;
    }

    public int getConnectionId() { return connectionId; }
    public int getSequenceNumber() { return sequenceNumber; }
    public byte[] getEncryptedPayload() { return encryptedPayload; }
    public byte[] getNonce() { return nonce; }

    @Override
    public byte[] serialize() throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        dos.writeByte(type.getId());
        dos.writeInt(connectionId);
        dos.writeInt(sequenceNumber);
        // The nonce is written before the payload, the reverse of the constructor's argument
        // order.
        writeByteArray(dos, nonce);
        writeByteArray(dos, encryptedPayload);
        return baos.toByteArray();
    }

    public static StreamDataMessage deserializeFrom(DataInputStream dis) throws IOException {
        int connId = dis.readInt();
        int seqNum = dis.readInt();
        // The placeholder instances are built only to reach the inherited byte-array reader.
        byte[] nonce = new StreamDataMessage(0, 0, null, null).readByteArray(dis);
        byte[] payload = new StreamDataMessage(0, 0, null, null).readByteArray(dis);
        // payload and nonce are passed in constructor order here, which undoes the nonce-first
        // order they had on the wire.
        return new StreamDataMessage(connId, seqNum, payload, nonce);
    }
}
