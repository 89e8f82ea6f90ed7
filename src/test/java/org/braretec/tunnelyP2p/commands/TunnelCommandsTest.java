/*
 * Drives the mod's /tunnel commands through the shared game's chat and checks both the printed
 * replies and their side effects. The areas covered are argument ranges, hosting with LAN
 * publication, token display and the clipboard, and connecting as a client to a TunnelServer built
 * outside the manager. The tests also cover status in each mode, the two screens, and config
 * reload, reset and diagnostics. Each test starts from GameHarness.reset and ends with stopAll,
 * because the game and TunnelManager are shared across tests.
 */
package org.braretec.tunnelyP2p.commands;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.client.Minecraft;

import org.braretec.tunnelyP2p.GameHarness;
import org.braretec.tunnelyP2p.TestSupport;
import org.braretec.tunnelyP2p.TunnelManager;
import org.braretec.tunnelyP2p.config.TunnelConfig;
import org.braretec.tunnelyP2p.connection.LocalProxy;
import org.braretec.tunnelyP2p.connection.TunnelServer;
import org.braretec.tunnelyP2p.gui.AdvancedStatusScreen;
import org.braretec.tunnelyP2p.gui.TunnelStatusScreen;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Commands typed in chat, run by the dispatcher the mod's RegisterCommandsEvent listener filled. */
class TunnelCommandsTest {
    @BeforeEach
    void reset() throws Exception {
        GameHarness.reset();
    }

    @AfterEach
    void stop() {
        TunnelManager.getInstance().stopAll();
    }

    private static String run(String line) throws Exception {
        return GameHarness.run(line);
    }

    @Test
    void helpAndStatus() throws Exception {
        assertTrue(run("/tunnel").contains("Tunnely P2P - Commands"));
        String help = run("/tunnel help");
        assertTrue(help.contains("/tunnel connect <token>") && help.contains("Press [U] to open the Tunnely Management Screen"), help);
        String status = run("/tunnel status");
        assertTrue(status.contains("Tunnel Status") && status.contains("Mode: Inactive"), status);
    }

    @Test
    void createOpensLanAndOffersTheTokenWithinItsRanges() throws Exception {
        // Each bound is checked in turn: max peers at least 1, TTL at least 60, and the third
        // argument at most 65535. The messages come from the command's argument parsers.
        assertTrue(run("/tunnel create 0").contains("[failure] Integer must not be less than 1, found 0"));
        assertTrue(run("/tunnel create 4 30").contains("[failure] Long must not be less than 60, found 30"));
        assertTrue(run("/tunnel create 4 3600 70000").contains("[failure] Integer must not be more than 65535"));
        // 8 peers and 7200 seconds, which the reply prints as TTL: 2h. Creating also publishes the
        // integrated server to LAN, and the reply names the detected port.
        String created = run("/tunnel create 8 7200");
        assertTrue(Minecraft.m_91087_().m_91092_().isPublished() && created.contains("Detected LAN port")
                && created.contains("Max Peers: 8") && created.contains("TTL: 2h"), created);
        String token = GameHarness.token(created);
        // The token taken from the click text must equal the active server's own token.
        assertEquals(token, TunnelManager.getInstance().getActiveServer().getConnectionToken());
        assertTrue(run("/tunnel create").contains("[failure] Already hosting a tunnel."));
    }

    @Test
    void tokenShownHiddenOrMissingAndInviteCopies() throws Exception {
        assertTrue(run("/tunnel token").contains("[failure] No active tunnel. Use /tunnel create first."));
        assertTrue(run("/tunnel invite").contains("[failure] No active tunnel."));
        String token = GameHarness.token(run("/tunnel create"));
        assertEquals(token, GameHarness.token(run("/tunnel token")));
        // The flag is restored in finally so a failed assertion cannot leave tokens hidden for
        // later tests in the shared config.
        TunnelConfig.getInstance().showTokenInChat = false;
        try {
            String hidden = run("/tunnel token");
            assertTrue(hidden.contains("Token hidden for privacy") && !hidden.contains(token), hidden);
        } finally {
            TunnelConfig.getInstance().showTokenInChat = true;
        }
        assertTrue(run("/tunnel invite").contains("Token copied to clipboard!"));
        // invite must write exactly the hosting token to the game's clipboard, read back through
        // f_91068_.
        assertEquals(token, Minecraft.m_91087_().f_91068_.m_90876_());
    }

    @Test
    void connectStatusAndStopAsClient() throws Exception {
        // The echo server acts as the host's game port and TestSupport.host tunnels to it. The
        // manager therefore holds only the client session under test.
        try (ServerSocket game = TestSupport.echoServer(); TunnelServer host = TestSupport.host(game.getLocalPort())) {
            // reset emptied the clipboard, so paste has nothing to read, and a malformed token
            // fails with a decode error.
            assertTrue(run("/tunnel connect paste").contains("[failure] Clipboard is empty or doesn't contain a token."));
            assertTrue(run("/tunnel connect not-a-token").contains("[failure] Connection failed: Failed to decode token"));
            String connected = run("/tunnel connect " + host.getConnectionToken());
            // 25999 is the local proxy port the reply reports for the client, and later tests
            // connect to it directly.
            assertTrue(connected.contains("✓ Connected!") && connected.contains("Local proxy: localhost:25999"), connected);
            String status = run("/tunnel status");
            assertTrue(status.contains("Mode: Client") && status.contains("Connected to: HostPlayer")
                    && status.contains("Local proxy: localhost:25999"), status);
            // While a client session exists, both create and a second connect are refused, and a
            // second stop has nothing left to stop.
            assertTrue(run("/tunnel create").contains("[failure] Already connected to a host."));
            assertTrue(run("/tunnel connect " + host.getConnectionToken()).contains("[failure] Already connected."));
            assertTrue(run("/tunnel stop").contains("Tunnel session stopped."));
            assertTrue(run("/tunnel stop").contains("[failure] No active tunnel session."));
            // Putting the token on the clipboard shows that paste reads it from there and that
            // connecting works again after stop.
            Minecraft.m_91087_().f_91068_.m_90911_(host.getConnectionToken());
            assertTrue(run("/tunnel connect paste").contains("✓ Connected!"));
        }
    }

    @Test
    void afterTheHostStopsTheFriendHostsAndConnectsToItsNextTunnel() throws Exception {
        try (ServerSocket game = TestSupport.echoServer()) {
            try (TunnelServer first = TestSupport.host(game.getLocalPort())) {
                assertTrue(run("/tunnel connect " + first.getConnectionToken()).contains("✓ Connected!"));
                // This waits until the host has registered the client, so closing the host
                // afterwards drops an established peer, not a pending one.
                assertTrue(TestSupport.await(() -> first.getConnectedPeers().size() == 1));
            }
            // The friend's connection counts as alive until 30 s after the host's last message.
            assertTrue(TestSupport.await(() -> !TunnelManager.getInstance().isConnected(), 45_000));
            assertTrue(run("/tunnel status").contains("Mode: Inactive"));
            // Hosting must succeed once the dropped client session has ended.
            GameHarness.token(run("/tunnel create"));
            assertTrue(run("/tunnel stop").contains("Tunnel session stopped."));
            try (TunnelServer next = TestSupport.host(game.getLocalPort())) {
                assertTrue(run("/tunnel connect " + next.getConnectionToken()).contains("✓ Connected!"));
                // Bytes written to the local proxy must pass through the new tunnel to the echo
                // server and come back unchanged. The 10-second read timeout turns a dead path
                // into a failure instead of a hang.
                try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), 25999)) {
                    byte[] sent = "through the next tunnel".getBytes(StandardCharsets.UTF_8);
                    socket.getOutputStream().write(sent);
                    socket.setSoTimeout(10_000);
                    assertArrayEquals(sent, socket.getInputStream().readNBytes(sent.length));
                }
            }
        }
    }

    @Test
    void statusAsHostListsThePeer() throws Exception {
        String token = GameHarness.token(run("/tunnel create"));
        // A host is refused when it tries to connect, even to its own token.
        assertTrue(run("/tunnel connect " + token).contains("[failure] Currently hosting."));
        // A LocalProxy built directly joins through the token as a peer named Friend. A peerCount
        // of 1 means the host accepted it.
        try (LocalProxy friend = new LocalProxy(TestSupport.freePort(), token, UUID.randomUUID(), "Friend")) {
            friend.start();
            assertTrue(TestSupport.await(() -> TunnelManager.getInstance().getStatus().peerCount == 1));
            String status = run("/tunnel status");
            assertTrue(status.contains("Mode: Host") && status.contains("Connected Peers: 1") && status.contains("Friend"), status);
        }
    }

    @Test
    void guiAndAdvancedOpenTheirScreens() throws Exception {
        run("/tunnel gui");
        assertInstanceOf(TunnelStatusScreen.class, GameHarness.screen());
        run("/tunnel advanced");
        assertInstanceOf(AdvancedStatusScreen.class, GameHarness.screen());
    }

    @Test
    void configReloadReadsTheEditedFile() throws Exception {
        // The test edits the config file the game actually uses, resolved against the working
        // directory. finally restores showTokenInChat and saves, so later tests see tokens again.
        Path file = Path.of("config/tunnely-p2p.json");
        try {
            JsonObject json = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            json.addProperty("showTokenInChat", false);
            Files.writeString(file, json.toString());
            assertTrue(run("/tunnel config reload").contains("Configuration reloaded"));
            assertFalse(TunnelConfig.getInstance().showTokenInChat);
            // The file still holds false after reload, so reload read the edited file instead of
            // saving the in-memory true over it.
            assertFalse(JsonParser.parseString(Files.readString(file)).getAsJsonObject().get("showTokenInChat").getAsBoolean());
        } finally {
            TunnelConfig.getInstance().showTokenInChat = true;
            TunnelConfig.getInstance().save();
        }
    }

    @Test
    void configResetRewritesTheFile() throws Exception {
        Path file = Path.of("config/tunnely-p2p.json");
        // 3 differs from the default of 10, so the reset shows up both in memory and in the saved
        // file.
        TunnelConfig.getInstance().maxRetries = 3;
        TunnelConfig.getInstance().save();
        try {
            assertTrue(run("/tunnel config reset").contains("Configuration reset to defaults"));
            assertEquals(10, TunnelConfig.getInstance().maxRetries);
            assertEquals(10, JsonParser.parseString(Files.readString(file)).getAsJsonObject().get("maxRetries").getAsInt());
        } finally {
            // Reset restores every default, so the loopback connectivity host is put back for the
            // diagnostics test.
            TestSupport.useLoopbackConfig();
        }
    }

    @Test
    void diagnosticsProbeTheConfiguredHost() throws Exception {
        String report = run("/tunnel diagnostics");
        assertTrue(report.contains("Internet (IPv4): ✓ Connected"), report);
        assertTrue(report.contains("Recommendation:\n[chat] Network configuration looks good for P2P connections."), report);
    }
}
