/*
 * Holds the opening handshake fields: protocol version, session UUID, client public key, token
 * hash and a timestamp. serialize writes the type id byte and then these five fields in
 * declaration order, and deserializeFrom reads them in the same order from just after the type
 * byte, so a change to one method's order must be made in the other.
 */
package org.braretec.tunnelyP2p.protocol;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * HANDSHAKE - Initial connection handshake from player.
 * Contains protocol version and session info.
 */
public class HandshakeMessage extends ProtocolMessage {
    private final int protocolVersion;
    private final UUID sessionId;
    private final byte[] clientPublicKey;
    private final byte[] tokenHash;
    private final long timestamp;

    public HandshakeMessage(int protocolVersion, UUID sessionId, byte[] clientPublicKey,
                           byte[] tokenHash, long timestamp) {
        super(ProtocolMessage.MessageType.HANDSHAKE);
        this.protocolVersion = protocolVersion;
        this.sessionId = sessionId;
        this.clientPublicKey = clientPublicKey;
        this.tokenHash = tokenHash;
        this.timestamp = timestamp;
    }

    public int getProtocolVersion() { return protocolVersion; }
    public UUID getSessionId() { return sessionId; }
    public byte[] getClientPublicKey() { return clientPublicKey; }
    public byte[] getTokenHash() { return tokenHash; }
    public long getTimestamp() { return timestamp; }

    @Override
    public byte[] serialize() throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        dos.writeByte(type.getId());
        // DataOutputStream writes ints and longs big-endian, so the version takes four bytes and
        // the timestamp eight.
        dos.writeInt(protocolVersion);
        writeUUID(dos, sessionId);
        writeByteArray(dos, clientPublicKey);
        writeByteArray(dos, tokenHash);
        dos.writeLong(timestamp);
        return baos.toByteArray();
    }

    public static HandshakeMessage deserializeFrom(DataInputStream dis) throws IOException {
        int version = dis.readInt();
        // The all-default instances below are built only to call the inherited UUID and byte-array
        // readers and are dropped right after.
        UUID sessionId = new HandshakeMessage(0, null, null, null, 0).readUUID(dis);
        byte[] clientPubKey = new HandshakeMessage(0, null, null, null, 0).readByteArray(dis);
        byte[] tokenHash = new HandshakeMessage(0, null, null, null, 0).readByteArray(dis);
        long timestamp = dis.readLong();
        return new HandshakeMessage(version, sessionId, clientPubKey, tokenHash, timestamp);
    }
}
