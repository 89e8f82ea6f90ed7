package org.braretec.tunnelyP2p.commands;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.braretec.tunnelyP2p.config.TunnelConfig;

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

    @Test
    void configReloadReadsTheEditedFile() throws Exception {
        GameHarness.game();
        Path file = Path.of("config/tunnely-p2p.json");
        try {
            JsonObject json = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            json.addProperty("showTokenInChat", false);
            Files.writeString(file, json.toString());
            assertTrue(GameHarness.run("/tunnel config reload").contains("Configuration reloaded"));
            assertFalse(TunnelConfig.getInstance().showTokenInChat);
            assertFalse(JsonParser.parseString(Files.readString(file)).getAsJsonObject().get("showTokenInChat").getAsBoolean());
        } finally {
            TunnelConfig.getInstance().showTokenInChat = true;
            TunnelConfig.getInstance().save();
        }
    }

    @Test
    void diagnosticsProbeTheConfiguredHost() throws Exception {
        String report = GameHarness.run("/tunnel diagnostics");
        assertTrue(report.contains("Internet (IPv4): ✓ Connected"), report);
        assertTrue(report.contains("Recommendation:\n[chat] Network configuration looks good for P2P connections."), report);
    }
}
