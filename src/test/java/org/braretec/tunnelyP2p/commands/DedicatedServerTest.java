/*
 * Starts the game as a separate server process in a fresh folder whose config sets showTokenInChat
 * to false. It feeds five console lines and reads the printed result. The result must show
 * forwarding to the given port, a hidden-token notice, and a clipboard failure. It must also show
 * the token printed as plain text with no click marker, and exactly two refusals that the command
 * must be run by a player.
 */
package org.braretec.tunnelyP2p.commands;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.braretec.tunnelyP2p.GameHarness;
import org.braretec.tunnelyP2p.GameProcess;
import org.braretec.tunnelyP2p.TestSupport;
import org.junit.jupiter.api.Test;

/** A dedicated server started as README says: commands run as the console, with no game client. */
class DedicatedServerTest {
    @Test
    void consoleHostsTheServerPortReadsTheConfigAndPrintsTheInvite() throws Exception {
        Path folder = GameProcess.newFolder();
        Files.createDirectories(folder.resolve("config"));
        Files.writeString(folder.resolve("config/tunnely-p2p.json"), "{\"showTokenInChat\": false}");
        int port = TestSupport.freePort();
        String out = GameProcess.run(folder,
                "/tunnel connect abc\n/tunnel gui\n/tunnel create\n/tunnel invite\nquit\n", "--server", "--port", String.valueOf(port));
        assertTrue(out.contains("Forwarding to local server: localhost:" + port), out);
        assertTrue(out.contains("Token generated (not shown for privacy)."), out);
        assertTrue(out.contains("[failure] Clipboard unavailable. Token must be copied manually."), out);
        String printed = out.substring(out.indexOf("Token: ") + "Token: ".length()).lines().findFirst().orElse("");
        assertTrue(printed.length() > 100, out);
        // Splitting with limit -1 keeps trailing empty pieces, so exactly two occurrences yield
        // three pieces.
        assertTrue(out.split("This command must be run by a player.", -1).length == 3, out);
        // The token must appear only as plain text, never as the click-to-copy form used in the
        // client.
        assertTrue(!out.contains("[click: " + printed), out);
    }
}
