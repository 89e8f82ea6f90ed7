/*
 * Checks that a host session which fails to bind leaves the shared TunnelManager with no server
 * and an inactive status. It then checks that the same port works once it is free. stopAll after
 * each test resets the singleton for the next one.
 */
package org.braretec.tunnelyP2p;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class TunnelManagerTest {
    private final TunnelManager manager = TunnelManager.getInstance();

    @AfterEach
    void stop() {
        manager.stopAll();
    }

    @Test
    void createOnATakenPortLeavesNoDeadHost() throws Exception {
        int port;
        // The socket stays open during the failing create and is closed before the retry. A
        // successful retry therefore shows the failed attempt left nothing bound and no half-built
        // host behind.
        try (ServerSocket taken = new ServerSocket(0)) {
            port = taken.getLocalPort();
            assertThrows(IOException.class, () -> manager.createHostSession(port, "127.0.0.1", 25565, 4, 3600));
            assertFalse(manager.isHosting());
            assertNull(manager.getActiveServer());
            assertEquals("inactive", manager.getStatus().mode);
        }
        assertNotNull(manager.createHostSession(port, "127.0.0.1", 25565, 4, 3600));
        assertTrue(manager.isHosting());
    }
}
