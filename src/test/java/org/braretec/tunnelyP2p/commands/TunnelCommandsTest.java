package org.braretec.tunnelyP2p.commands;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.braretec.tunnelyP2p.GameHarness;
import org.braretec.tunnelyP2p.TunnelManager;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Commands typed in chat, run by the dispatcher the mod's RegisterCommandsEvent listener filled. */
class TunnelCommandsTest {
    @AfterEach
    void stop() {
        TunnelManager.getInstance().stopAll();
    }

    @Test
    void helpAndStatus() throws Exception {
        assertTrue(GameHarness.run("/tunnel").contains("Tunnely P2P - Commands"));
        String help = GameHarness.run("/tunnel help");
        assertTrue(help.contains("/tunnel connect <token>") && help.contains("Press [U] to open the Tunnely Management Screen"), help);
        String status = GameHarness.run("/tunnel status");
        assertTrue(status.contains("Tunnel Status") && status.contains("Mode: Inactive"), status);
    }
}
