/*
 * Checks the first-join welcome against the shared game. With the flag cleared, a join must print
 * the welcome and the key hint, set the flag, and write it to the config file. A later join must
 * print no welcome.
 */
package org.braretec.tunnelyP2p.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.braretec.tunnelyP2p.GameHarness;
import org.braretec.tunnelyP2p.TestSupport;
import org.braretec.tunnelyP2p.config.TunnelConfig;
import org.junit.jupiter.api.Test;

class WelcomeMessageTest {
    private static final String WELCOME = "Welcome to Tunnely P2P!";

    /** Waits for every welcome thread the join started to end. */
    private static void awaitJoinThreads() throws InterruptedException {
        // Scans every live thread and joins any whose stack has a ClientEventHandler frame,
        // waiting up to ten seconds for each. Without this, a late welcome from the second join
        // could be printed after the final check and go unnoticed.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement frame : thread.getStackTrace()) {
                if (frame.getClassName().startsWith(ClientEventHandler.class.getName())) {
                    thread.join(10_000);
                    break;
                }
            }
        }
    }

    @Test
    void shownOnTheFirstJoinOnlyAndRemembered() throws Exception {
        GameHarness.reset();
        TunnelConfig.getInstance().hasShownWelcomeMessage = false;
        int mark = GameHarness.mark();
        GameHarness.run("join");
        // The output is polled because the welcome can be printed by another thread after run has
        // returned.
        assertTrue(TestSupport.await(() -> GameHarness.since(mark).contains(WELCOME)));
        assertTrue(GameHarness.since(mark).contains("Press [U] to open the Tunnely Management Screen"));
        assertTrue(TunnelConfig.getInstance().hasShownWelcomeMessage);
        assertTrue(Files.readString(Path.of("config/tunnely-p2p.json")).contains("\"hasShownWelcomeMessage\": true"));
        int second = GameHarness.mark();
        GameHarness.run("join");
        awaitJoinThreads();
        assertEquals(-1, GameHarness.since(second).indexOf(WELCOME));
    }
}
