package org.braretec.tunnelyP2p.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;

import org.braretec.tunnelyP2p.GameHarness;
import org.braretec.tunnelyP2p.TestSupport;
import org.braretec.tunnelyP2p.TunnelManager;
import org.braretec.tunnelyP2p.connection.TunnelServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TunnelyJoinScreenTest {
    private final TitleScreen title = new TitleScreen();
    private TunnelyJoinScreen screen;

    @BeforeEach
    void open() throws Exception {
        GameHarness.reset();
        screen = new TunnelyJoinScreen(title);
        Minecraft.m_91087_().m_91152_(screen);
    }

    @AfterEach
    void stop() {
        TunnelManager.getInstance().stopAll();
    }

    @Test
    void emptyTokenIsRefusedAndAGoodOneJoinsTheHostsGame() throws Exception {
        // Join with an empty field is refused with a prompt, before any connection is tried.
        assertTrue(GameHarness.run("click Join").contains("Please enter a token"));
        try (ServerSocket game = TestSupport.echoServer(); TunnelServer host = TestSupport.host(game.getLocalPort())) {
            // Puts the host's token on the clipboard, and Paste then moves it into the token
            // field.
            GameHarness.run("clipboard " + host.getConnectionToken());
            GameHarness.run("click Paste");
            String joined = GameHarness.run("click Join");
            assertInstanceOf(ConnectScreen.class, GameHarness.screen());
            // The join goes through the local proxy and gets an answer from the echo server behind
            // the host.
            assertTrue(joined.contains("Connected to 127.0.0.1:25999, server answered: Player"), joined);
            // After the join, m_90876_ returns the proxy address.
            assertEquals("127.0.0.1:25999", Minecraft.m_91087_().f_91068_.m_90876_());
            assertTrue(TunnelManager.getInstance().isConnected());
            // Clearing the value lets the later check prove that Copy Address writes the address
            // again, rather than finding what the join left behind.
            Minecraft.m_91087_().f_91068_.m_90911_("");
            // Cancel on the connect screen returns to this same join screen instance.
            GameHarness.run("click Cancel");
            assertSame(screen, GameHarness.screen());
            GameHarness.run("click Copy Address");
            assertEquals("127.0.0.1:25999", Minecraft.m_91087_().f_91068_.m_90876_());
            GameHarness.run("click Open Multiplayer");
            assertInstanceOf(JoinMultiplayerScreen.class, GameHarness.screen());
        }
    }

    @Test
    void addressButtonsWaitForAJoinAndCancelOrInfoLinkLeave() throws Exception {
        // Before any join, both address buttons are shown as disabled.
        assertTrue(GameHarness.run("screen").contains("[Open Multiplayer (disabled)] [Copy Address (disabled)]"));
        GameHarness.run("click Tunnely");
        assertInstanceOf(ConfirmLinkScreen.class, GameHarness.screen());
        GameHarness.run("click Back");
        assertSame(screen, GameHarness.screen());
        GameHarness.run("click Cancel");
        // Cancel returns to the TitleScreen passed to the constructor.
        assertSame(title, GameHarness.screen());
    }
}
