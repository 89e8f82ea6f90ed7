/*
 * Tests the two status screens from the host side and the client side, by running chat commands
 * and clicks through GameHarness and matching the rendered text. As host, it creates a session
 * with /tunnel create, joins it with a LocalProxy named "Friend", walks the Overview, Metrics and
 * Advanced tabs, then stops the session from the screen. As client, it connects to a TestSupport
 * host with /tunnel connect and checks the host name, the proxy address and the link confirmation
 * round trip. GameHarness.reset runs before each test and stopAll after it.
 */
package org.braretec.tunnelyP2p.gui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.util.UUID;

import net.minecraft.client.gui.screens.ConfirmLinkScreen;

import org.braretec.tunnelyP2p.GameHarness;
import org.braretec.tunnelyP2p.TestSupport;
import org.braretec.tunnelyP2p.TunnelManager;
import org.braretec.tunnelyP2p.connection.LocalProxy;
import org.braretec.tunnelyP2p.connection.TunnelServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** TunnelStatusScreen (/tunnel gui) and AdvancedStatusScreen (/tunnel advanced). */
class StatusScreensTest {
    @BeforeEach
    void reset() throws Exception {
        GameHarness.reset();
    }

    @AfterEach
    void stop() {
        TunnelManager.getInstance().stopAll();
    }

    @Test
    void asHostWithAPeer() throws Exception {
        // GameHarness.token pulls the token out of the command's output.
        String token = GameHarness.token(GameHarness.run("/tunnel create"));
        try (LocalProxy friend = new LocalProxy(TestSupport.freePort(), token, UUID.randomUUID(), "Friend")) {
            friend.start();
            // The peer registers asynchronously, so the test waits for peerCount 1 before
            // rendering the screens.
            assertTrue(TestSupport.await(() -> TunnelManager.getInstance().getStatus().peerCount == 1));
            String status = GameHarness.run("/tunnel gui");
            assertTrue(status.contains("Mode: Host") && status.contains("Connected Peers: 1") && status.contains("Friend - ↑"), status);
            String overview = GameHarness.run("/tunnel advanced");
            assertTrue(overview.contains("Mode: Host │ Peers: 1") && overview.contains("Friend │"), overview);
            assertTrue(GameHarness.run("click Metrics").contains("Traffic Statistics"));
            String advanced = GameHarness.run("click Advanced");
            assertTrue(advanced.contains("Session Mode: Server (Hosting)") && advanced.contains("Key Exchange: X25519 ECDH"), advanced);
            assertTrue(GameHarness.run("click Overview").contains("Connected Players:"));
            // Stop Session keeps the status screen open and shows it as inactive, which the last
            // two assertions confirm.
            assertTrue(GameHarness.run("click Stop Session").contains("Status: Inactive"));
            assertFalse(TunnelManager.getInstance().isHosting());
            assertInstanceOf(TunnelStatusScreen.class, GameHarness.screen());
        }
    }

    @Test
    void asClient() throws Exception {
        try (ServerSocket game = TestSupport.echoServer(); TunnelServer host = TestSupport.host(game.getLocalPort())) {
            // The rest of the test relies on the TestSupport host appearing as "HostPlayer" and on
            // the client proxy listening on port 25999.
            GameHarness.run("/tunnel connect " + host.getConnectionToken());
            String status = GameHarness.run("/tunnel gui");
            assertTrue(status.contains("Mode: Client") && status.contains("Connected to: HostPlayer")
                    && status.contains("Local Proxy: localhost:25999") && status.contains("[Stop Session]"), status);
            // The Tunnely button opens a link confirmation, and Back returns to the status screen.
            GameHarness.run("click Tunnely");
            assertInstanceOf(ConfirmLinkScreen.class, GameHarness.screen());
            GameHarness.run("click Back");
            assertInstanceOf(TunnelStatusScreen.class, GameHarness.screen());
            GameHarness.run("click Close");
            String overview = GameHarness.run("/tunnel advanced");
            assertTrue(overview.contains("Mode: Client │ Host: HostPlayer") && overview.contains("Proxy Address: 127.0.0.1:25999"), overview);
            assertTrue(GameHarness.run("click Metrics").contains("Latency:"));
            assertTrue(GameHarness.run("click Advanced").contains("Connection Strategy: Direct TCP"));
            GameHarness.run("click Close");
            // Closing the advanced screen leaves no screen open, yet the client session is still
            // connected.
            assertNull(GameHarness.screen());
            assertTrue(TunnelManager.getInstance().isConnected());
        }
    }
}
