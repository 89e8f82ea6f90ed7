/*
 * Checks that posting a ServerStoppingEvent on the Forge event bus ends an active host session.
 * GameHarness.game runs first, and stopAll in the finally block resets the singleton manager even
 * when an assertion fails.
 */
package org.braretec.tunnelyP2p.forge;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.server.ServerStoppingEvent;

import org.braretec.tunnelyP2p.GameHarness;
import org.braretec.tunnelyP2p.TestSupport;
import org.braretec.tunnelyP2p.TunnelManager;
import org.junit.jupiter.api.Test;

class ServerStoppingTest {
    @Test
    void serverStoppingEndsTheHostSession() throws Exception {
        GameHarness.game();
        TunnelManager manager = TunnelManager.getInstance();
        try (ServerSocket game = TestSupport.echoServer()) {
            manager.createHostSession(TestSupport.freePort(), "127.0.0.1", game.getLocalPort(), 4, 3600);
            assertTrue(manager.isHosting());
            // The event is built with a null argument, so the stop path must not depend on it.
            MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(null));
            assertFalse(manager.isHosting());
        } finally {
            manager.stopAll();
        }
    }
}
