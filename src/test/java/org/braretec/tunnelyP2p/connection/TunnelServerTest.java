package org.braretec.tunnelyP2p.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.MessageDigest;

import org.braretec.tunnelyP2p.TestSupport;
import org.braretec.tunnelyP2p.config.TunnelConfig;
import org.braretec.tunnelyP2p.crypto.CryptoManager;
import org.braretec.tunnelyP2p.protocol.AuthChallengeMessage;
import org.braretec.tunnelyP2p.protocol.ErrorMessage;
import org.braretec.tunnelyP2p.protocol.HandshakeMessage;
import org.braretec.tunnelyP2p.protocol.ProtocolMessage;
import org.braretec.tunnelyP2p.token.ConnectionToken;
import org.braretec.tunnelyP2p.token.TokenCodec;
import org.junit.jupiter.api.Test;

class TunnelServerTest {
    /** Sends a handshake as LocalProxy builds it and returns the host's answer. */
    private static ProtocolMessage handshake(int port, ConnectionToken token, byte[] tokenHash) throws Exception {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            socket.setSoTimeout(10_000);
            byte[] data = new HandshakeMessage(1, token.getSessionId(), CryptoManager.generateKeyPair().getPublicKeyBytes(),
                    tokenHash, System.currentTimeMillis() / 1000).serialize();
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.writeInt(data.length);
            out.write(data);
            out.flush();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] answer = new byte[in.readInt()];
            in.readFully(answer);
            return ProtocolMessage.deserialize(answer);
        }
    }

    @Test
    void handedOutTokenWithoutLocalAddressesIsAccepted() throws Exception {
        TunnelConfig config = TunnelConfig.getInstance();
        config.includeLocalIPInToken = false;
        int port = TestSupport.freePort();
        try (TunnelServer server = new TunnelServer(port, "127.0.0.1", 1, 4, 3600)) {
            server.start();
            ConnectionToken token = TokenCodec.decode(server.getConnectionToken());
            assertEquals(null, token.getNatInfo().getLocalIP());
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(TokenCodec.encodeCanonical(token).getBytes());
            assertInstanceOf(AuthChallengeMessage.class, handshake(port, token, hash));
            ErrorMessage refused = assertInstanceOf(ErrorMessage.class, handshake(port, token, new byte[32]));
            assertEquals("Invalid token", refused.getErrorMessage());
        } finally {
            config.includeLocalIPInToken = true;
        }
    }
}
