/*
 * Stores two session keys, one labelled for ChaCha20 and one for HmacSHA256, both as JCA SecretKey
 * objects and as raw byte copies; the getters hand out fresh copies and clear() zeroes the stored
 * raw ones.
 */
package org.braretec.tunnelyP2p.crypto;

import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Holds derived session keys for a single connection.
 */
public class SessionKeys {
    private final SecretKey encryptionKey;
    private final SecretKey authKey;
    private final byte[] rawEncryptionKey;
    private final byte[] rawAuthKey;
    
    public SessionKeys(byte[] encryptionKeyBytes, byte[] authKeyBytes) {
        this.rawEncryptionKey = Arrays.copyOf(encryptionKeyBytes, encryptionKeyBytes.length);
        this.rawAuthKey = Arrays.copyOf(authKeyBytes, authKeyBytes.length);
        // SecretKeySpec keeps its own copy of the bytes, so zeroing the raw arrays in clear()
        // leaves the SecretKey objects returned by the getters unchanged.
        this.encryptionKey = new SecretKeySpec(encryptionKeyBytes, "ChaCha20");
        this.authKey = new SecretKeySpec(authKeyBytes, "HmacSHA256");
    }
    
    public SecretKey getEncryptionKey() { return encryptionKey; }
    public SecretKey getAuthKey() { return authKey; }
    public byte[] getRawEncryptionKey() { return Arrays.copyOf(rawEncryptionKey, rawEncryptionKey.length); }
    public byte[] getRawAuthKey() { return Arrays.copyOf(rawAuthKey, rawAuthKey.length); }
    
    /**
     * Zeroes the raw key copies held by this object.
     */
    public void clear() {
        // After clear(), the raw getters return zero-filled arrays of the original lengths.
        Arrays.fill(rawEncryptionKey, (byte) 0);
        Arrays.fill(rawAuthKey, (byte) 0);
    }
}
