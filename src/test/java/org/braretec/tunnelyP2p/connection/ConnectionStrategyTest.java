/*
 * Checks ConnectionStrategy.connect against hand-built tokens. A token with a listening local IPv4
 * endpoint and a closed local IPv6 port must yield a direct local TCP socket. A token whose
 * endpoints all use a closed port must fail with FALLBACK and an error naming each attempt.
 */
package org.braretec.tunnelyP2p.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.UUID;

import org.braretec.tunnelyP2p.TestSupport;
import org.braretec.tunnelyP2p.token.ConnectionToken;
import org.junit.jupiter.api.Test;

class ConnectionStrategyTest {
    private static ConnectionToken token(ConnectionToken.NATInfo nat) {
        // The token is issued at the current Unix second with a 3600-second lifetime, so expiry
        // cannot be what makes a connect fail.
        return new ConnectionToken(UUID.randomUUID(), new byte[32], nat, System.currentTimeMillis() / 1000, 3600,
                UUID.randomUUID(), "Host", null);
    }

    @Test
    void reachesAListenerThroughTheLocalEndpoint() throws Exception {
        try (ServerSocket listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            int closed = TestSupport.freePort();
            // The local IPv6 port was opened and released by freePort, so only the IPv4 listener
            // can accept. The result must therefore be DIRECT_TCP_LOCAL on that listener's port.
            ConnectionStrategy.ConnectionResult result = ConnectionStrategy.connect(token(new ConnectionToken.NATInfo(
                    null, null, "127.0.0.1", listener.getLocalPort(), null, null, "::1", closed, false, List.of())), 0);
            assertTrue(result.success && result.isTcp(), result.error);
            assertEquals(ConnectionStrategy.Strategy.DIRECT_TCP_LOCAL, result.strategy);
            assertEquals(listener.getLocalPort(), result.tcpSocket.getPort());
            result.tcpSocket.close();
        }
    }

    @Test
    void reportsEveryAttemptWhenNothingAnswers() throws Exception {
        int closed = TestSupport.freePort();
        ConnectionStrategy.ConnectionResult result = ConnectionStrategy.connect(token(new ConnectionToken.NATInfo(
                "127.0.0.2", closed, "127.0.0.1", closed, "::1", closed, "::1", closed, false, List.of())), 0);
        assertFalse(result.success);
        assertEquals(ConnectionStrategy.Strategy.FALLBACK, result.strategy);
        // Each of the five attempts must appear in the error text: direct TCP to public and local
        // IPv6, direct TCP to public and local IPv4, and a hole punch to the public IPv4 address.
        for (String attempt : new String[] {"Trying direct TCP to IPv6 [::1]:" + closed, "Trying direct TCP to local IPv6 [::1]:" + closed,
                "Trying direct TCP to 127.0.0.2:" + closed, "Trying direct TCP to local 127.0.0.1:" + closed,
                "Trying TCP hole punch to 127.0.0.2:" + closed}) {
            assertTrue(result.error.contains(attempt), result.error);
        }
        assertTrue(result.error.startsWith("All connection strategies failed:"), result.error);
    }
}
