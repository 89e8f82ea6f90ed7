package org.braretec.tunnelyP2p.crypto;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.agreement.X25519Agreement;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.generators.HKDFBytesGenerator;
import org.bouncycastle.crypto.params.HKDFParameters;
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.X25519PublicKeyParameters;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.braretec.tunnelyP2p.util.Log;

/**
 * Manages cryptographic operations for P2P connections using BouncyCastle.
 * Provides X25519 ECDH key exchange, ChaCha20-Poly1305 AEAD encryption, and HKDF key derivation.
 */
public class CryptoManager {

    /**
     * "BC" is the name BouncyCastleProvider registers under. Every Cipher lookup below asks for it
     * by name, so lookups resolve only after initialize() has added the provider.
     */
    private static final String PROVIDER = "BC";
    private static final int X25519_KEY_SIZE = 32; // 256 bits
    private static final int CHACHA20_KEY_SIZE = 32; // 256 bits
    private static final int CHACHA20_NONCE_SIZE = 12; // 96 bits for ChaCha20-Poly1305 IETF
    private static final int POLY1305_TAG_SIZE = 16; // 128 bits
    
    /**
     * The volatile flag and the synchronized initialize() add the provider at most once. If adding
     * fails, the flag stays false and the next call tries again.
     */
    private static volatile boolean initialized = false;
    
    /**
     * Initialize the crypto manager with BouncyCastle provider.
     * Safe to call multiple times - will only initialize once.
     */
    public static synchronized void initialize() {
        if (!initialized) {
            try {
                // Security.addProvider appends to the end of the provider list. If a provider with
                // the same name is already installed, it returns -1 and changes nothing, so a
                // repeat never duplicates it.
                Security.addProvider(new BouncyCastleProvider());
                Log.d("[Crypto] BouncyCastle provider added: " + (Security.getProvider(PROVIDER) != null));
                initialized = true;
            } catch (NoClassDefFoundError e) {
                // NoClassDefFoundError is an Error, not an Exception, so it needs its own catch.
                // Both failure paths only log and return, and callers then fail later at
                // Cipher.getInstance.
                Log.e("[Crypto] FATAL: BouncyCastle provider not found! Dependencies missing.");
                Log.e("[Crypto] Error: " + e.getMessage());
                Log.e("[Crypto] Crypto features will not work. Check mod installation.");
            } catch (Exception e) {
                Log.e("[Crypto] Failed to initialize BouncyCastle: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Generates a new X25519 key pair for ECDH key exchange.
     * X25519 is a high-performance elliptic curve providing 128-bit security.
     * 
     * @return KeyPairHolder containing private and public keys
     * @throws GeneralSecurityException if key generation fails
     */
    public static KeyPairHolder generateKeyPair() throws GeneralSecurityException {
        // The lightweight BC classes used here do not need the provider. The call keeps it
        // installed for the cipher methods.
        initialize();
        
        // Generate a random 32-byte private key for X25519
        SecureRandom random = new SecureRandom();
        // Any 32 random bytes form a valid X25519 private key because the scalar is clamped when
        // used, so no rejection loop is needed.
        byte[] privateKeyBytes = new byte[X25519_KEY_SIZE];
        random.nextBytes(privateKeyBytes);
        
        // Create X25519 key pair
        X25519PrivateKeyParameters privateKey = new X25519PrivateKeyParameters(privateKeyBytes, 0);
        // The public key is derived deterministically from the private bytes, so the same private
        // key always yields the same public key.
        X25519PublicKeyParameters publicKey = privateKey.generatePublicKey();
        
        // Extract key material
        byte[] publicKeyBytes = publicKey.getEncoded();
        
        // Wrap the raw BC keys as JCA key objects exposing the raw bytes
        PrivateKey privKey = new PrivateKey() {
            // These wrappers carry only an algorithm name, a "RAW" format and the 32 raw bytes.
            // Pass getEncoded() to performECDH; they are not meant for a provider KeyAgreement.
            @Override
            public String getAlgorithm() { return "X25519"; }
            @Override
            public String getFormat() { return "RAW"; }
            @Override
            public byte[] getEncoded() { return privateKey.getEncoded(); }
        };
        
        PublicKey pubKey = new PublicKey() {
            @Override
            public String getAlgorithm() { return "X25519"; }
            @Override
            public String getFormat() { return "RAW"; }
            @Override
            public byte[] getEncoded() { return publicKey.getEncoded(); }
        };
        
        // publicKeyBytes and pubKey.getEncoded() hold the same 32 bytes.
        return new KeyPairHolder(privKey, pubKey, publicKeyBytes);
    }
    
    /**
     * Performs X25519 ECDH key agreement to derive a shared secret.
     * 
     * @param privateKeyBytes The holder's private key (32 bytes)
     * @param peerPublicKeyBytes The peer's public key (32 bytes)
     * @return The shared secret
     * @throws GeneralSecurityException if key agreement fails
     */
    public static byte[] performECDH(byte[] privateKeyBytes, byte[] peerPublicKeyBytes) 
            throws GeneralSecurityException {
        
        initialize();
        
        // Lengths are checked before the BC constructors, which read exactly 32 bytes from offset
        // 0. A null array throws NullPointerException here.
        if (privateKeyBytes.length != X25519_KEY_SIZE) {
            throw new IllegalArgumentException("Invalid private key size");
        }
        if (peerPublicKeyBytes.length != X25519_KEY_SIZE) {
            throw new IllegalArgumentException("Invalid public key size");
        }
        
        // Create BC key objects
        X25519PrivateKeyParameters privateKey = new X25519PrivateKeyParameters(privateKeyBytes, 0);
        X25519PublicKeyParameters publicKey = new X25519PublicKeyParameters(peerPublicKeyBytes, 0);
        
        // Perform key agreement
        X25519Agreement agreement = new X25519Agreement();
        agreement.init(privateKey);
        
        // The result is always 32 bytes regardless of input. Both peers get the same value when
        // each uses its own private key with the other's public key.
        byte[] sharedSecret = new byte[X25519_KEY_SIZE];
        agreement.calculateAgreement(publicKey, sharedSecret, 0);
        
        return sharedSecret;
    }
    
    /**
     * Derives encryption and authentication keys from the shared secret using HKDF.
     * 
     * @param sharedSecret The ECDH shared secret
     * @param salt Salt for HKDF (can be null)
     * @param info Context information for HKDF
     * @return SessionKeys containing encryption and MAC keys
     */
    public static SessionKeys deriveSessionKeys(byte[] sharedSecret, byte[] salt, byte[] info) {
        initialize();
        
        // This is HKDF-SHA256, extract then expand. Both peers must pass the same salt and info,
        // or they derive different keys.
        HKDFBytesGenerator hkdf = new HKDFBytesGenerator(new SHA256Digest());
        HKDFParameters params = new HKDFParameters(sharedSecret, salt, info);
        hkdf.init(params);
        
        // Derive 64 bytes: 32 for encryption key, 32 for auth key
        byte[] derivedKey = new byte[CHACHA20_KEY_SIZE * 2];
        // 64 bytes is 2 × 32, well under the HKDF-SHA256 limit of 255 × 32 = 8160 bytes.
        hkdf.generateBytes(derivedKey, 0, derivedKey.length);
        
        // Bytes 0..31 become the encryption key and bytes 32..63 the auth key. Both peers must
        // split in the same order.
        byte[] encryptionKey = Arrays.copyOfRange(derivedKey, 0, CHACHA20_KEY_SIZE);
        byte[] authKey = Arrays.copyOfRange(derivedKey, CHACHA20_KEY_SIZE, CHACHA20_KEY_SIZE * 2);
        
        // Clear temporary array
        Arrays.fill(derivedKey, (byte) 0);
        
        return new SessionKeys(encryptionKey, authKey);
    }
    
    /**
     * Encrypts plaintext using ChaCha20-Poly1305 AEAD cipher.
     * 
     * @param key The encryption key (32 bytes)
     * @param nonce The nonce (12 bytes for ChaCha20-Poly1305)
     * @param plaintext The data to encrypt
     * @param associatedData Additional authenticated data (can be null)
     * @return Encrypted data with authentication tag appended
     * @throws GeneralSecurityException if encryption fails
     */
    public static byte[] encryptChaCha20Poly1305(byte[] key, byte[] nonce, byte[] plaintext, 
                                                  byte[] associatedData) throws GeneralSecurityException {
        initialize();
        
        if (key.length != CHACHA20_KEY_SIZE) {
            throw new IllegalArgumentException("Invalid key size");
        }
        if (nonce.length != CHACHA20_NONCE_SIZE) {
            throw new IllegalArgumentException("Invalid nonce size");
        }
        
        try {
            Cipher cipher;
            try {
                // If the full transformation string is not recognised, the bare algorithm name is
                // tried next. A failure of the second lookup goes to the outer catch.
                cipher = Cipher.getInstance("ChaCha20-Poly1305/None/NoPadding", PROVIDER);
                Log.d("[Crypto] Using transformation ChaCha20-Poly1305/None/NoPadding");
            } catch (Exception primaryErr) {
                cipher = Cipher.getInstance("ChaCha20-Poly1305", PROVIDER);
                Log.d("[Crypto] Fallback transformation ChaCha20-Poly1305");
            }
            SecretKeySpec keySpec = new SecretKeySpec(key, "ChaCha20");
            IvParameterSpec ivSpec = new IvParameterSpec(nonce);
            // A fresh Cipher is made on each call, so no state carries over between calls. The
            // caller must never reuse a key/nonce pair for two encryptions.
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
            
            // Null and empty AAD are treated the same, as no AAD. Decryption must be given
            // matching AAD.
            if (associatedData != null && associatedData.length > 0) {
                cipher.updateAAD(associatedData);
            }
            
            // The output is the plaintext length plus the 16-byte tag. For example, 100 bytes in
            // gives 116 bytes out.
            byte[] out = cipher.doFinal(plaintext);
            Log.d(String.format("[Crypto] Encrypt ok: in=%d out=%d nonce=%s",
                    (plaintext != null ? plaintext.length : 0),
                    (out != null ? out.length : -1),
                    toHex(nonce, CHACHA20_NONCE_SIZE)));
            return out;
        } catch (Exception e) {
            Log.e(String.format("[Crypto] Encrypt failed: %s - %s (nonce=%s, inLen=%d)",
                    e.getClass().getSimpleName(),
                    e.getMessage(),
                    toHex(nonce, CHACHA20_NONCE_SIZE),
                    (plaintext != null ? plaintext.length : -1)));
            // Any failure inside the try surfaces as GeneralSecurityException. The size checks
            // above throw IllegalArgumentException instead, outside the try.
            throw new GeneralSecurityException("Encryption failed", e);
        }
    }
    
    /**
     * Decrypts ciphertext using ChaCha20-Poly1305 AEAD cipher.
     * 
     * @param key The decryption key (32 bytes)
     * @param nonce The nonce originally used for encryption
     * @param ciphertext The encrypted data with authentication tag
     * @param associatedData Additional authenticated data (must match encryption)
     * @return Decrypted plaintext
     * @throws GeneralSecurityException if decryption or authentication fails
     */
    public static byte[] decryptChaCha20Poly1305(byte[] key, byte[] nonce, byte[] ciphertext, 
                                                  byte[] associatedData) throws GeneralSecurityException {
        initialize();
        
        if (key.length != CHACHA20_KEY_SIZE) {
            throw new IllegalArgumentException("Invalid key size");
        }
        if (nonce.length != CHACHA20_NONCE_SIZE) {
            throw new IllegalArgumentException("Invalid nonce size");
        }
        
        try {
            Cipher cipher;
            try {
                cipher = Cipher.getInstance("ChaCha20-Poly1305/None/NoPadding", PROVIDER);
                Log.d("[Crypto] Using transformation ChaCha20-Poly1305/None/NoPadding");
            } catch (Exception primaryErr) {
                cipher = Cipher.getInstance("ChaCha20-Poly1305", PROVIDER);
                Log.d("[Crypto] Fallback transformation ChaCha20-Poly1305");
            }
            SecretKeySpec keySpec = new SecretKeySpec(key, "ChaCha20");
            IvParameterSpec ivSpec = new IvParameterSpec(nonce);
            // Decryption uses the same key and nonce that produced the ciphertext. No nonce is
            // stored alongside the data here.
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
            
            if (associatedData != null && associatedData.length > 0) {
                cipher.updateAAD(associatedData);
            }
            
            // The tag is verified before any plaintext is returned. A wrong key, nonce or AAD,
            // altered bytes, or input shorter than the 16-byte tag all throw.
            byte[] out = cipher.doFinal(ciphertext);
            Log.d(String.format("[Crypto] Decrypt ok: in=%d out=%d nonce=%s",
                    (ciphertext != null ? ciphertext.length : 0),
                    (out != null ? out.length : -1),
                    toHex(nonce, CHACHA20_NONCE_SIZE)));
            return out;
        } catch (Exception e) {
            Log.e(String.format("[Crypto] Decrypt failed: %s - %s (nonce=%s, inLen=%d)",
                    e.getClass().getSimpleName(),
                    e.getMessage(),
                    toHex(nonce, CHACHA20_NONCE_SIZE),
                    (ciphertext != null ? ciphertext.length : -1)));
            // Authentication failures are indistinguishable from other errors to the caller; the
            // cause is attached.
            throw new GeneralSecurityException("Decryption failed - authentication error or corrupted data", e);
        }
    }
    
    /**
     * Generates a random nonce for ChaCha20-Poly1305.
     * 
     * @return A random 12-byte nonce
     */
    public static byte[] generateNonce() {
        // The nonce is random 96-bit, drawn from a new SecureRandom on each call.
        SecureRandom random = new SecureRandom();
        byte[] nonce = new byte[CHACHA20_NONCE_SIZE];
        random.nextBytes(nonce);
        return nonce;
    }
    
    /**
     * Generates random salt bytes.
     * 
     * @param size The size of the salt in bytes
     * @return Random salt bytes
     */
    public static byte[] generateSalt(int size) {
        SecureRandom random = new SecureRandom();
        // A size of zero gives an empty array. A negative size throws NegativeArraySizeException.
        byte[] salt = new byte[size];
        random.nextBytes(salt);
        return salt;
    }

    /**
     * Logs at most max bytes and appends "..." when the array is longer. A 12-byte nonce gives 24
     * hex characters.
     */
    private static String toHex(byte[] b, int max) {
        if (b == null) return "null";
        int n = Math.min(b.length, max);
        StringBuilder sb = new StringBuilder(n * 2);
        for (int i = 0; i < n; i++) {
            sb.append(String.format("%02x", b[i]));
        }
        if (b.length > max) sb.append("...");
        return sb.toString();
    }
}
