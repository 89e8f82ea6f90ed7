package org.braretec.tunnelyP2p;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import net.minecraft.client.main.Game;

/**
 * The stand-in game, started once for the test JVM: the mod is loaded as Forge loads it, and each
 * line goes in as the console would take it. Everything the game prints is kept.
 */
public final class GameHarness {
    private static final StringBuffer OUTPUT = new StringBuffer();
    private static Game game;

    private GameHarness() {
    }

    public static synchronized Game game() throws Exception {
        if (game == null) {
            PrintStream out = new PrintStream(new OutputStream() {
                private final java.io.ByteArrayOutputStream line = new java.io.ByteArrayOutputStream();

                @Override
                public synchronized void write(int b) {
                    line.write(b);
                    if (b == '\n') {
                        OUTPUT.append(line.toString(StandardCharsets.UTF_8));
                        line.reset();
                    }
                }
            }, true, StandardCharsets.UTF_8);
            TestSupport.useLoopbackConfig();
            game = Game.start(false, 0, "Player", out);
        }
        return game;
    }

    /** Runs one console line and returns what the game printed meanwhile. */
    public static String run(String line) throws Exception {
        Game g = game();
        int mark = OUTPUT.length();
        g.handle(line);
        return OUTPUT.substring(mark);
    }

    public static int mark() {
        return OUTPUT.length();
    }

    /** What the game printed since the mark. */
    public static String since(int mark) {
        return OUTPUT.substring(mark);
    }
}
