package org.braretec.tunnelyP2p.connection;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.braretec.tunnelyP2p.TunnelManager;
import org.braretec.tunnelyP2p.TestSupport;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class TunnelTest {
    @AfterEach
    void stop() {
        TunnelManager.getInstance().stopAll();
    }

    @Test
    void tunnelCarriesBytesBothWaysAndListsThePeer() throws Exception {
        try (ServerSocket echo = TestSupport.echoServer()) {
            String token = TunnelManager.getInstance().createHostSession(
                    TestSupport.freePort(), "127.0.0.1", echo.getLocalPort(), 4, 3600);
            int proxyPort = TestSupport.freePort();
            try (LocalProxy proxy = new LocalProxy(proxyPort, token, UUID.randomUUID(), "Friend")) {
                proxy.start();
                for (String message : new String[] {"hello through the tunnel", "second stream"}) {
                    try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), proxyPort)) {
                        byte[] sent = message.getBytes(StandardCharsets.UTF_8);
                        OutputStream out = socket.getOutputStream();
                        out.write(sent);
                        out.flush();
                        socket.setSoTimeout(10_000);
                        InputStream in = socket.getInputStream();
                        assertArrayEquals(sent, in.readNBytes(sent.length));
                    }
                }
                assertTrue(TunnelManager.getInstance().getConnectedPeers().stream()
                        .anyMatch(peer -> "Friend".equals(peer.getPeerName())));
            }
        }
    }
}
