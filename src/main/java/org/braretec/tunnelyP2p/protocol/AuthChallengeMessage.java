/*
 * Carries the server's challenge nonce: serialize writes the type id byte and then the nonce
 * through the inherited byte-array writer, and deserializeFrom reads that nonce back starting
 * after the type byte, which the caller must already have consumed.
 */
package org.braretec.tunnelyP2p.protocol;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * AUTH_CHALLENGE - Server sends challenge nonce for authentication.
 */
public class AuthChallengeMessage extends ProtocolMessage {
    private final byte[] nonce;

    public AuthChallengeMessage(byte[] nonce) {
        super(ProtocolMessage.MessageType.AUTH_CHALLENGE);
        this.nonce = nonce;
    }

    public byte[] getNonce() { return nonce; }

    @Override
    public byte[] serialize() throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        dos.writeByte(type.getId());
        writeByteArray(dos, nonce);
        return baos.toByteArray();
    }

    public static AuthChallengeMessage deserializeFrom(DataInputStream dis) throws IOException {
        // The instance with a null nonce is built only to reach the inherited instance reader.
        byte[] nonce = new AuthChallengeMessage(null).readByteArray(dis);
        return new AuthChallengeMessage(nonce);
    }
}
