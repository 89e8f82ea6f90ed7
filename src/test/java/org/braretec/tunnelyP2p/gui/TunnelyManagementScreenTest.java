/*
 * Tests the management screen opened by the U key, checking its widget labels, input checks and
 * button actions through GameHarness. The widget list depends on session state. When idle it shows
 * the three input fields with Create Server and Connect (Paste), when hosting it shows Copy Token
 * and Stop Session, and as a client it shows Stop Session without the inputs. labels() reads the
 * widgets in order, so exact list comparisons catch a button that appears twice after a rebuild.
 * Each test opens a fresh screen and stops all sessions afterwards.
 */
package org.braretec.tunnelyP2p.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;

import org.braretec.tunnelyP2p.GameHarness;
import org.braretec.tunnelyP2p.TestSupport;
import org.braretec.tunnelyP2p.TunnelManager;
import org.braretec.tunnelyP2p.connection.TunnelServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The screen the U key opens. */
class TunnelyManagementScreenTest {
    @BeforeEach
    void open() throws Exception {
        GameHarness.reset();
        GameHarness.run("key U");
        // Every test starts by clicking on this screen, so the key must open it.
        assertInstanceOf(TunnelyManagementScreen.class, GameHarness.screen());
    }

    @AfterEach
    void stop() {
        TunnelManager.getInstance().stopAll();
    }

    private static List<String> labels() {
        return GameHarness.screen().widgets().stream().map(AbstractWidget::label).toList();
    }

    @Test
    void rebuildAfterCreateAndStopHoldsEachButtonOnce() throws Exception {
        assertTrue(GameHarness.run("click Create Server").contains("Creating tunnel server..."));
        assertTrue(TunnelManager.getInstance().isHosting());
        // The exact host layout appears once, with no idle-layout buttons left over from before
        // the rebuild.
        assertEquals(List.of("📋 Copy Token", "Stop Session", "Run Diagnostics", "Status Screen", "Advanced Screen",
                "Reload Config", "Close"), labels());
        assertTrue(GameHarness.run("click Copy Token").contains("Token copied to clipboard!"));
        // Copy Token must write the active server's token, as read back through m_90876_.
        assertEquals(TunnelManager.getInstance().getActiveServer().getConnectionToken(), Minecraft.m_91087_().f_91068_.m_90876_());
        assertTrue(GameHarness.run("click Stop Session").contains("Session stopped"));
        // After Stop Session the idle layout comes back, with each button listed once.
        assertEquals(List.of("Max Peers", "TTL", "MC Port", "Create Server", "Connect (Paste)", "Run Diagnostics",
                "Status Screen", "Advanced Screen", "Reload Config", "Close"), labels());
    }

    @Test
    void createServerChecksItsInputs() throws Exception {
        // A non-numeric value fails with a general input error before any range check.
        GameHarness.run("type Max Peers=ab");
        assertTrue(GameHarness.run("click Create Server").contains("Invalid input values"));
        GameHarness.run("type Max Peers=40");
        // 40 is above the allowed range of 1 to 32.
        assertTrue(GameHarness.run("click Create Server").contains("Max peers must be between 1-32"));
        GameHarness.run("type Max Peers=2");
        GameHarness.run("type TTL=30");
        // 30 seconds is below the allowed minimum of 60.
        assertTrue(GameHarness.run("click Create Server").contains("TTL must be between 60-86400 seconds"));
        GameHarness.run("type TTL=600");
        try (ServerSocket game = TestSupport.echoServer()) {
            // Points the session at the echo server's port. With Max Peers 2 and TTL 600 both in
            // range, creation succeeds.
            GameHarness.run("type Auto=" + game.getLocalPort());
            String created = GameHarness.run("click Create Server");
            assertTrue(created.contains("Forwarding to local server: localhost:" + game.getLocalPort()), created);
            assertTrue(GameHarness.run("/tunnel status").contains("Mode: Host"));
        }
    }

    @Test
    void connectPastesTheTokenAndShowsTheClientLayout() throws Exception {
        // An empty clipboard is reported before any token parsing.
        assertTrue(GameHarness.run("click Connect (Paste)").contains("Clipboard is empty"));
        GameHarness.run("clipboard not-a-token");
        long start = System.nanoTime();
        String refused = GameHarness.run("click Connect (Paste)");
        // Nanoseconds are turned into milliseconds, for example 750_000_000 ns becomes 750 ms. An
        // unparseable token must fail in under 500 ms.
        long tookMs = (System.nanoTime() - start) / 1_000_000;
        assertTrue(refused.contains("[failure]") && tookMs < 500, tookMs + " ms: " + refused);
        try (ServerSocket game = TestSupport.echoServer(); TunnelServer host = TestSupport.host(game.getLocalPort())) {
            GameHarness.run("clipboard " + host.getConnectionToken());
            String out = GameHarness.run("click Connect (Paste)");
            assertTrue(out.contains("✓ Connected!") && out.contains("Status: Connected │ Host: HostPlayer"), out);
            // The client layout keeps Stop Session and the utility buttons but drops the input
            // fields and Create/Connect.
            assertEquals(List.of("Stop Session", "Run Diagnostics", "Status Screen", "Advanced Screen", "Reload Config", "Close"), labels());
        }
    }

    @Test
    void utilityButtonsOpenTheirScreensReloadAndClose() throws Exception {
        String reload = GameHarness.run("click Reload Config");
        // Both reload messages must appear in the output.
        assertTrue(reload.contains("Configuration reloaded") && reload.contains("Config reloaded"), reload);
        GameHarness.run("click Status Screen");
        assertInstanceOf(TunnelStatusScreen.class, GameHarness.screen());
        // Escape leaves each opened screen, and U reopens the management screen to reach the next
        // button.
        GameHarness.run("key ESCAPE");
        GameHarness.run("key U");
        GameHarness.run("click Advanced Screen");
        assertInstanceOf(AdvancedStatusScreen.class, GameHarness.screen());
        GameHarness.run("key ESCAPE");
        GameHarness.run("key U");
        GameHarness.run("click Run Diagnostics");
        assertInstanceOf(DiagnosticsScreen.class, GameHarness.screen());
        // Waits until the running notice is gone, so the diagnostics run has finished before the
        // screen is left.
        assertTrue(TestSupport.await(() -> !GameHarness.describe().contains("Running diagnostics")));
        GameHarness.run("key ESCAPE");
        GameHarness.run("key U");
        GameHarness.run("click Close");
        assertNull(GameHarness.screen());
    }
}
