/*
 * Starts the game in a fresh folder through GameProcess, feeds it a script of input lines, and
 * searches the printed output for screen headers in order, then reads the config file the run left
 * on disk. The second test plants an unparseable config and expects a reload to replace it with
 * defaults.
 */
package org.braretec.tunnelyP2p.mixin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.braretec.tunnelyP2p.GameProcess;
import org.junit.jupiter.api.Test;

/** The started game: Mixin adds the title screen's button, the mod's key and commands are live. */
class GameStartTest {
    @Test
    void titleButtonKeyHelpAndDefaultConfig() throws Exception {
        Path folder = GameProcess.newFolder();
        // Each newline ends one step: click the title button, join, press U, run the help command,
        // then quit; the U step is expected to reach the management screen.
        String out = GameProcess.run(folder, "click Tunnely\njoin\nkey U\n/tunnel help\nquit\n");
        int title = out.indexOf("== Screen: Title Screen ==");
        int join = out.indexOf("== Screen: Tunnely - Join ==");
        int management = out.indexOf("== Screen: Tunnely Management ==");
        assertTrue(title >= 0 && out.indexOf("[Tunnely]", title) > title, out);
        // indexOf gives -1 when absent, so requiring each index above the previous one checks both
        // presence and order.
        assertTrue(join > title && management > join, out);
        assertTrue(out.indexOf("Tunnely P2P - Commands", management) > management, out);
        assertTrue(out.contains("Stopped."), out);
        String config = Files.readString(folder.resolve("config/tunnely-p2p.json"));
        assertTrue(config.contains("\"defaultBindPort\": 25566") && config.contains("\"showTokenInChat\": true"), config);
    }

    @Test
    void aMalformedConfigFallsBackToDefaults() throws Exception {
        Path folder = GameProcess.newFolder();
        Files.createDirectories(folder.resolve("config"));
        // The doubled comma makes this invalid JSON, and it sets showTokenInChat to false rather
        // than the default true.
        Files.writeString(folder.resolve("config/tunnely-p2p.json"), "{\"showTokenInChat\": false,,}");
        String out = GameProcess.run(folder, "/tunnel config reload\nquit\n");
        assertTrue(out.contains("Configuration reloaded") && out.contains("Stopped."), out);
        String config = Files.readString(folder.resolve("config/tunnely-p2p.json"));
        assertTrue(config.contains("\"showTokenInChat\": true"), config);
    }
}
