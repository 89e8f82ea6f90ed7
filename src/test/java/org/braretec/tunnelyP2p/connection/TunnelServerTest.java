/*
 * Tests the host side of the tunnel handshake by speaking the wire format directly over loopback
 * sockets. Each message is framed as a 4-byte big-endian length followed by the serialized
 * ProtocolMessage. The handshake helpers send a HandshakeMessage with the session id, a client
 * public key, a token hash and the current time in whole seconds, then read one framed reply. The
 * first test checks that a token made without a local IP still validates against its SHA-256
 * canonical hash, and that a wrong hash is refused. The second checks that an auth response
 * arriving after the server closed ends the socket without registering a peer.
 */
package org.braretec.tunnelyP2p.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.UUID;

import org.braretec.tunnelyP2p.TestSupport;
import org.braretec.tunnelyP2p.config.TunnelConfig;
import org.braretec.tunnelyP2p.crypto.CryptoManager;
import org.braretec.tunnelyP2p.crypto.KeyPairHolder;
import org.braretec.tunnelyP2p.crypto.SessionKeys;
import org.braretec.tunnelyP2p.protocol.AuthChallengeMessage;
import org.braretec.tunnelyP2p.protocol.AuthResponseMessage;
import org.braretec.tunnelyP2p.protocol.ErrorMessage;
import org.braretec.tunnelyP2p.protocol.HandshakeMessage;
import org.braretec.tunnelyP2p.protocol.ProtocolMessage;
import org.braretec.tunnelyP2p.token.ConnectionToken;
import org.braretec.tunnelyP2p.token.TokenCodec;
import org.junit.jupiter.api.Test;

class TunnelServerTest {
    /** Sends a handshake as LocalProxy builds it and returns the host's answer. */
    private static ProtocolMessage handshake(int port, ConnectionToken token, byte[] tokenHash) throws Exception {
        // The socket is closed as soon as the answer is read, and each call uses a fresh key pair,
        // so separate calls act as unrelated clients.
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            return handshake(socket, token, tokenHash, CryptoManager.generateKeyPair());
        }
    }

    /**
     * Lets the caller keep the socket open and hold the client key pair, which the later ECDH step
     * in the auth response needs.
     */
    private static ProtocolMessage handshake(Socket socket, ConnectionToken token, byte[] tokenHash,
                                             KeyPairHolder clientKeys) throws Exception {
        // A read timeout of ten seconds makes a silent host fail the test with a
        // SocketTimeoutException instead of hanging it.
        socket.setSoTimeout(10_000);
        send(socket, new HandshakeMessage(1, token.getSessionId(), clientKeys.getPublicKeyBytes(),
                tokenHash, System.currentTimeMillis() / 1000));
        DataInputStream in = new DataInputStream(socket.getInputStream());
        // readInt consumes the 4-byte length prefix written by send's writeInt, and readFully
        // blocks until exactly that many payload bytes arrive.
        byte[] answer = new byte[in.readInt()];
        in.readFully(answer);
        return ProtocolMessage.deserialize(answer);
    }

    private static void send(Socket socket, ProtocolMessage message) throws Exception {
        byte[] data = message.serialize();
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        // The length goes first so the reader knows how many bytes belong to this message.
        out.writeInt(data.length);
        out.write(data);
        out.flush();
    }

    @Test
    void handedOutTokenWithoutLocalAddressesIsAccepted() throws Exception {
        TunnelConfig config = TunnelConfig.getInstance();
        // TunnelConfig is a shared singleton, so the finally block restores the flag and other
        // tests do not see the change.
        config.includeLocalIPInToken = false;
        int port = TestSupport.freePort();
        try (TunnelServer server = new TunnelServer(port, "127.0.0.1", 1, 4, 3600)) {
            server.start();
            ConnectionToken token = TokenCodec.decode(server.getConnectionToken());
            assertEquals(null, token.getNatInfo().getLocalIP());
            // The host expects the SHA-256 digest of the token's canonical encoding, which
            // getBytes encodes with the platform default charset.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(TokenCodec.encodeCanonical(token).getBytes());
            assertInstanceOf(AuthChallengeMessage.class, handshake(port, token, hash));
            // A 32-byte array has the right length but is not the digest, so this handshake, on
            // its own connection, must be answered with an error instead of a challenge.
            ErrorMessage refused = assertInstanceOf(ErrorMessage.class, handshake(port, token, new byte[32]));
            assertEquals("Invalid token", refused.getErrorMessage());
        } finally {
            config.includeLocalIPInToken = true;
        }
    }

    @Test
    void aPeerWhoseAuthArrivesAfterTheHostStoppedIsClosed() throws Exception {
        int port = TestSupport.freePort();
        // The server is not in a try-with-resources block because the test closes it in the
        // middle, before the auth response is sent.
        TunnelServer server = new TunnelServer(port, "127.0.0.1", 1, 4, 3600);
        server.start();
        ConnectionToken token = TokenCodec.decode(server.getConnectionToken());
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(TokenCodec.encodeCanonical(token).getBytes());
        KeyPairHolder clientKeys = CryptoManager.generateKeyPair();
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            AuthChallengeMessage challenge = assertInstanceOf(AuthChallengeMessage.class,
                    handshake(socket, token, hash, clientKeys));
            server.close();
            // The auth response as LocalProxy builds it, read by the host only after it stopped.
            SessionKeys keys = CryptoManager.deriveSessionKeys(CryptoManager.performECDH(
                    clientKeys.getPrivateKey().getEncoded(), token.getHostPublicKey()),
                    challenge.getNonce(), "TunnelyP2P-Session".getBytes());
            // This fresh nonce is used for the encryption. It is separate from the challenge
            // nonce, which is the plaintext being encrypted.
            byte[] encryptionNonce = CryptoManager.generateNonce();
            send(socket, new AuthResponseMessage(CryptoManager.encryptChaCha20Poly1305(
                    keys.getRawEncryptionKey(), encryptionNonce, challenge.getNonce(), null),
                    encryptionNonce, UUID.randomUUID(), "Friend"));
            // read returning -1 means the host closed the connection instead of answering. The
            // ten-second timeout set during the handshake still applies.
            assertEquals(-1, socket.getInputStream().read());
            // The late response must not leave a registered peer behind.
            assertEquals(0, server.getConnectedPeers().size());
        }
    }
}
