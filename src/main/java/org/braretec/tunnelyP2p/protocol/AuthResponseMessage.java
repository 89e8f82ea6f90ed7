/*
 * Carries the client's reply to a challenge: two nonces, a player UUID and a name. serialize emits
 * the type id byte and then the fields in a fixed order, and deserializeFrom reads them back in
 * that same order, beginning after the type byte that the caller has already consumed.
 */
package org.braretec.tunnelyP2p.protocol;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * AUTH_RESPONSE - Client responds with signed nonce, encryption nonce, UUID, and name.
 */
public class AuthResponseMessage extends ProtocolMessage {
    private final byte[] signedNonce;
    private final byte[] encryptionNonce;
    private final UUID playerUUID;
    private final String playerName;

    public AuthResponseMessage(byte[] signedNonce, byte[] encryptionNonce,
                              UUID playerUUID, String playerName) {
        super(ProtocolMessage.MessageType.AUTH_RESPONSE);
        this.signedNonce = signedNonce;
        this.encryptionNonce = encryptionNonce;
        this.playerUUID = playerUUID;
        this.playerName = playerName;
    }

    public byte[] getSignedNonce() { return signedNonce; }
    public byte[] getEncryptionNonce() { return encryptionNonce; }
    public UUID getPlayerUUID() { return playerUUID; }
    public String getPlayerName() { return playerName; }

    @Override
    public byte[] serialize() throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        dos.writeByte(type.getId());
        // The wire order puts the encryption nonce before the signed nonce, the reverse of the
        // constructor's argument order.
        writeByteArray(dos, encryptionNonce);
        writeByteArray(dos, signedNonce);
        writeUUID(dos, playerUUID);
        // writeUTF throws on a null name and on a name longer than 65535 encoded bytes.
        dos.writeUTF(playerName);
        return baos.toByteArray();
    }

    public static AuthResponseMessage deserializeFrom(DataInputStream dis) throws IOException {
        byte[] encNonce = new AuthResponseMessage(null, null, null, null).readByteArray(dis);
        byte[] signedNonce = new AuthResponseMessage(null, null, null, null).readByteArray(dis);
        UUID playerUUID = new AuthResponseMessage(null, null, null, null).readUUID(dis);
        String playerName = dis.readUTF();
        // The two arrays are swapped back here: encNonce was read first but belongs in the
        // constructor's second slot.
        return new AuthResponseMessage(signedNonce, encNonce, playerUUID, playerName);
    }
}
