package org.braretec.tunnelyP2p;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.main.Game;

import org.braretec.tunnelyP2p.config.TunnelConfig;

/**
 * The stand-in game, started once for the test JVM: the mod is loaded as Forge loads it, and each
 * line goes in as the console would take it. Everything the game prints is kept.
 */
public final class GameHarness {
    /**
     * StringBuffer because game threads append while test threads read lengths and substrings.
     */
    private static final StringBuffer OUTPUT = new StringBuffer();
    private static Game game;

    private GameHarness() {
    }

    /**
     * Starts the game lazily, once per JVM. The method is synchronized so concurrent first callers
     * share one instance.
     */
    public static synchronized Game game() throws Exception {
        if (game == null) {
            PrintStream out = new PrintStream(new OutputStream() {
                private final ByteArrayOutputStream line = new ByteArrayOutputStream();

                @Override
                public synchronized void write(int b) {
                    line.write(b);
                    if (b == '\n') {
                        OUTPUT.append(line.toString(StandardCharsets.UTF_8));
                        line.reset();
                    }
                }
            }, true, StandardCharsets.UTF_8);
            // Config is prepared before start: the diagnostics get a loopback host, and the
            // welcome is marked as shown so the join below prints nothing.
            TestSupport.useLoopbackConfig();
            TunnelConfig.getInstance().hasShownWelcomeMessage = true;
            game = Game.start(false, 0, "Player", out);
            // One join puts every later test in a world.
            game.handle("join");
        }
        return game;
    }

    /** Runs one console line and returns what the game printed meanwhile. */
    public static String run(String line) throws Exception {
        Game g = game();
        // Anything other threads print during the call is returned as well.
        int mark = OUTPUT.length();
        g.handle(line);
        return OUTPUT.substring(mark);
    }

    /** Back in the world with no screen open, no session and an empty clipboard. */
    public static void reset() throws Exception {
        game();
        TunnelManager.getInstance().stopAll();
        Minecraft.m_91087_().f_91068_.m_90911_("");
        Minecraft.m_91087_().m_91152_(null);
    }

    /** The token a create printed beside its click-to-copy text. */
    public static String token(String output) {
        // The first run of letters, digits, '_' or '-' inside "[click: ...]" is taken; the test
        // fails if there is none.
        Matcher m = Pattern.compile("\\[click: ([A-Za-z0-9_-]+)\\]").matcher(output);
        if (!m.find()) throw new AssertionError("No token in: " + output);
        return m.group(1);
    }

    public static Screen screen() {
        return Minecraft.m_91087_().f_91080_;
    }

    /** The open screen as the game prints it. */
    public static String describe() {
        return game.describeScreen();
    }

    public static int mark() {
        return OUTPUT.length();
    }

    /** What the game printed since the mark. */
    public static String since(int mark) {
        return OUTPUT.substring(mark);
    }
}
