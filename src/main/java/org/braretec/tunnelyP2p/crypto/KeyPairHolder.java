/*
 * Bundles the JCA key objects of one X25519 key pair with a private copy of the public key's raw
 * bytes, which callers read through getPublicKeyBytes.
 */
package org.braretec.tunnelyP2p.crypto;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Arrays;

/**
 * Holds an X25519 key pair.
 */
public class KeyPairHolder {
    private final PrivateKey privateKey;
    private final PublicKey publicKey;
    private final byte[] publicKeyBytes;
    
    public KeyPairHolder(PrivateKey privateKey, PublicKey publicKey, byte[] publicKeyBytes) {
        this.privateKey = privateKey;
        this.publicKey = publicKey;
        // The array is copied here and again in the getter, so changes made outside never reach
        // the stored bytes; a null array throws here.
        this.publicKeyBytes = Arrays.copyOf(publicKeyBytes, publicKeyBytes.length);
    }
    
    public PrivateKey getPrivateKey() { return privateKey; }
    public PublicKey getPublicKey() { return publicKey; }
    public byte[] getPublicKeyBytes() { return Arrays.copyOf(publicKeyBytes, publicKeyBytes.length); }
    
    /**
     * Clears the stored public key bytes.
     */
    public void clear() {
        Arrays.fill(publicKeyBytes, (byte) 0);
    }
}
