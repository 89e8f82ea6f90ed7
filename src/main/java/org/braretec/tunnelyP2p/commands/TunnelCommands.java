/*
 * Registers the /tunnel command tree with a Brigadier dispatcher and implements each subcommand as
 * a static handler. Each handler reads the TunnelManager singleton, acts on it, reports back
 * through the command source, and returns 1 on success or 0 on refusal or failure. Hosting and
 * connecting are kept apart: create, connect and connect paste each refuse while the manager
 * reports either hosting or connected, and stop ends whichever is active. Host creation resolves
 * the local Minecraft port from an explicit argument, from reflective LAN publishing and polling,
 * or from the server's own port, then hands it to createHostSession. Tokens reach users through
 * chat click events or the Minecraft or AWT clipboard, with chat display gated by
 * shouldShowTokenInChat.
 */
package org.braretec.tunnelyP2p.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.net.ServerSocket;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

import org.braretec.tunnelyP2p.TunnelManager;
import org.braretec.tunnelyP2p.config.TunnelConfig;
import org.braretec.tunnelyP2p.connection.PeerConnection;
import org.braretec.tunnelyP2p.diagnostics.NetworkDiagnostics;
import org.braretec.tunnelyP2p.gui.AdvancedStatusScreen;
import org.braretec.tunnelyP2p.gui.TunnelStatusScreen;

/**
 * Minecraft commands for tunnel management (Architectury compatible)
 */
public class TunnelCommands {

    /**
     * Builds a single root node whose bare form and help subcommand both print help. The create
     * branch chains the optional maxPeers, ttl and mcPort arguments, so each can only be given
     * after the ones before it. Every shorter form passes the fixed defaults of 4 peers, 3600
     * seconds and -1, and -1 tells createTunnel to find the port itself. For example, /tunnel
     * create 8 600 runs createTunnel(ctx, 8, 600, -1).
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Argument ranges are enforced by the Brigadier argument types before any handler runs:
        // maxPeers 1 to 32, ttl 60 to 86400 seconds, and mcPort 1 to 65535. Under connect, the
        // token argument is a greedy string that takes the rest of the input, spaces included. The
        // connect and config words have no executes of their own, so they need a following
        // argument or word to do anything.
        dispatcher.register(Commands.m_82127_("tunnel")
                .executes(TunnelCommands::showHelp) // Default to help if no subcommand

                // Host commands
                .then(Commands.m_82127_("create")
                        .executes(ctx -> createTunnel(ctx, 4, 3600L, -1)) // Default values
                        .then(Commands.m_82129_("maxPeers", IntegerArgumentType.integer(1, 32))
                                .executes(ctx -> createTunnel(ctx,
                                        IntegerArgumentType.getInteger(ctx, "maxPeers"),
                                        3600L, -1))
                                .then(Commands.m_82129_("ttl", LongArgumentType.longArg(60L, 86400L))
                                        .executes(ctx -> createTunnel(ctx,
                                                IntegerArgumentType.getInteger(ctx, "maxPeers"),
                                                LongArgumentType.getLong(ctx, "ttl"), -1))
                                        .then(Commands.m_82129_("mcPort", IntegerArgumentType.integer(1, 65535))
                                                .executes(ctx -> createTunnel(ctx,
                                                        IntegerArgumentType.getInteger(ctx, "maxPeers"),
                                                        LongArgumentType.getLong(ctx, "ttl"),
                                                        IntegerArgumentType.getInteger(ctx, "mcPort"))))))
                )

                .then(Commands.m_82127_("token")
                        .executes(TunnelCommands::showToken)
                )

                .then(Commands.m_82127_("invite")
                        .executes(TunnelCommands::invitePlayer)
                )

                // Client commands
                .then(Commands.m_82127_("connect")
                        .then(Commands.m_82129_("token", StringArgumentType.greedyString())
                                .executes(ctx -> connectToHost(ctx,
                                        StringArgumentType.getString(ctx, "token")))
                        )
                        .then(Commands.m_82127_("paste")
                                .executes(TunnelCommands::connectFromClipboard)
                        )
                )

                // Stop commands
                .then(Commands.m_82127_("stop")
                        .executes(TunnelCommands::stopSession)
                )

                // Status
                .then(Commands.m_82127_("status")
                        .executes(TunnelCommands::showStatus)
                )

                // GUI commands
                .then(Commands.m_82127_("gui")
                        .executes(TunnelCommands::openGui)
                )

                .then(Commands.m_82127_("advanced")
                        .executes(TunnelCommands::openAdvancedGui)
                )

                // Diagnostics
                .then(Commands.m_82127_("diagnostics")
                        .executes(TunnelCommands::runDiagnostics)
                )

                // Help
                .then(Commands.m_82127_("help")
                        .executes(TunnelCommands::showHelp)
                )

                // Config commands
                .then(Commands.m_82127_("config")
                        .then(Commands.m_82127_("reload")
                                .executes(TunnelCommands::reloadConfig)
                        )
                        .then(Commands.m_82127_("reset")
                                .executes(TunnelCommands::resetConfig)
                        )
                )
        );
    }

    /**
     * Refuses when a session of either kind is active, resolves the local Minecraft port, starts
     * the host session, and prints its settings and token. An overrideMcPort of zero or less means
     * no port was given. Any Exception raised outside the inner reflective block, for example by
     * createHostSession, is reported as a failure and returns 0.
     */
    private static int createTunnel(CommandContext<CommandSourceStack> ctx, int maxPeers, long ttlSeconds, int overrideMcPort) {
        CommandSourceStack source = ctx.getSource();
        TunnelManager manager = TunnelManager.getInstance();

        try {
            // These two guards keep the manager in at most one mode, so /tunnel stop must end the
            // old session before a new host session can start.
            if (manager.isHosting()) {
                source.m_81352_(Component.m_237113_("§cAlready hosting a tunnel. Use /tunnel stop first."));
                return 0;
            }

            if (manager.isConnected()) {
                source.m_81352_(Component.m_237113_("§cAlready connected to a host. Use /tunnel stop first."));
                return 0;
            }

            // Server mode: We ask the manager to listen on a fixed port (25566) and forward to localhost:mcPort.
            // The mcPort will be auto-detected from the running server below.
            final int bindPort = 25566; // Port we listen on for tunnel clients
            // bindPort and minecraftHost are fixed and only minecraftPort varies. It starts as the
            // explicit argument when that is positive, else 25565, and the block below may replace
            // it only when no argument was given.
            final String minecraftHost = "localhost"; // Always local because we run inside Minecraft
            // Default to 25565; may be overridden by explicit param or auto-detected LAN port
            int minecraftPort = (overrideMcPort > 0) ? overrideMcPort : 25565;

            // Echoes the explicit port so the user sees it was taken as given instead of detected.
            if (overrideMcPort > 0) {
                source.m_288197_(() -> Component.m_237113_("§7Using provided MC port: §f" + overrideMcPort), false);
            }

            // Try to auto-provision a LAN server in SP (if supported by this environment) and auto-detect the port
            try {
                // This whole block is wrapped in catch Throwable, so a failure anywhere in
                // detection leaves minecraftPort at its starting value instead of aborting tunnel
                // creation.
                MinecraftServer server = source.m_81377_();
                // The first branch runs when m_6982_ reports false and no port was given; it tries
                // to publish the world and learn its port. The else-if branch covers m_6982_ true
                // with no port. When a port was given, neither branch runs.
                if (!server.m_6982_() && overrideMcPort <= 0) {
                    // Singleplayer detected. If LAN isn't open and no explicit port is provided, try to open a LAN server automatically.
                    // This attempts to call a number of potential methods via reflection to work across mapping/version differences.

                    // Choose an available port for LAN server
                    final int requested = findFreeTcpPort();
                    // detectedPort stays 0 until some reflective getter returns a positive number.
                    // published records whether the world is known to be open, either already or
                    // through the calls below, and it gates the polling loop.
                    int detectedPort = 0;
                    boolean published = false;
                    // First: check if already published
                    try {
                        // This nested try means a missing or failing isPublished is ignored, and
                        // the publish attempts still run with published false.
                        try {
                            // getMethod finds only public methods with this exact name and no
                            // parameters, so if there is no such method the lookup throws and
                            // published stays false. The instanceof pattern also rejects a null
                            // result.
                            Object res = server.getClass().getMethod("isPublished").invoke(server);
                            if (res instanceof Boolean bo && bo) {
                                published = true;
                            }
                        } catch (Throwable ignored) {}

                        // If not published, try to publish/open to LAN using available APIs
                        if (!published) {
                            // Different MC versions/mappings will have different names. Try several.
                            try {
                                // publishServer is tried first with SURVIVAL, true and the
                                // requested port. Only NoSuchMethodException moves on to
                                // openToLan, so if publishServer exists but throws or returns
                                // false, openToLan is never tried. Unboxing a null result throws,
                                // and the outer catch swallows that.
                                boolean ok = (Boolean) server.getClass().getMethod("publishServer", GameType.class, boolean.class, int.class)
                                        .invoke(server, GameType.SURVIVAL, true, requested);
                                if (ok) {
                                    published = true;
                                    source.m_288197_(() -> Component.m_237113_("§aOpened LAN server (SURVIVAL, cheats ON) on port §f" + requested), false);
                                }
                            } catch (NoSuchMethodException e) {
                                try {
                                    // This is the same signature under the other name. Any failure
                                    // here is swallowed and published stays false.
                                    boolean ok = (Boolean) server.getClass().getMethod("openToLan", GameType.class, boolean.class, int.class)
                                            .invoke(server, GameType.SURVIVAL, true, requested);
                                    if (ok) {
                                        published = true;
                                        source.m_288197_(() -> Component.m_237113_("§aOpened LAN server (SURVIVAL, cheats ON) on port §f" + requested), false);
                                    }
                                } catch (Throwable ignored) {}
                            }
                        }
                    } catch (Throwable ignored) {}

                    // Give the server a moment to bind and then try to detect the LAN port; there is
                    // none to wait for when the world is not open to LAN
                    for (int i = 0; i < 50 && published && detectedPort <= 0; i++) { // up to ~5s
                        // Each pass tries getters on the server, then on the objects returned by
                        // getConnection or getNetworkIo, and sleeps 100 ms if nothing positive
                        // came back. With at most 50 passes, the sleeping adds up to about 5
                        // seconds. The loop does not run at all when published is false, and while
                        // it runs it blocks the thread executing the command.
                        try {
                            // Try common getters directly on the server
                            String[] srvMethods = {"getPort", "getServerPort", "getPublishedPort"};
                            // The first name that exists, is public and returns a positive Integer
                            // wins. The break leaves only this inner loop; the check just below
                            // then leaves the polling loop.
                            for (String m : srvMethods) {
                                try {
                                    // A method that returns something other than an Integer makes
                                    // the cast throw ClassCastException, which is caught so the
                                    // next name is tried.
                                    int p = (Integer) server.getClass().getMethod(m).invoke(server);
                                    if (p > 0) { detectedPort = p; break; }
                                } catch (Throwable ignored) {}
                            }
                            // Breaking here skips both the connection probes and the sleep once
                            // the server itself reported a port.
                            if (detectedPort > 0) break;

                            // Try likely inner connection/network IO objects that may hold the actual socket info
                            String[] connAccessors = {"getConnection", "getNetworkIo"};
                            for (String acc : connAccessors) {
                                try {
                                    // This repeats the same probing one level deeper: a null
                                    // accessor result is skipped, and each candidate getter on the
                                    // returned object is tried in turn.
                                    Object connection = server.getClass().getMethod(acc).invoke(server);
                                    if (connection != null) {
                                        String[] connMethods = {"getServerPort", "getLocalPort", "getPort"};
                                        for (String cm : connMethods) {
                                            try {
                                                int p = (Integer) connection.getClass().getMethod(cm).invoke(connection);
                                                if (p > 0) { detectedPort = p; break; }
                                            } catch (Throwable ignored) {}
                                        }
                                        if (detectedPort > 0) break;
                                    }
                                } catch (Throwable ignored) {}
                            }
                        } catch (Throwable ignored) {}

                        // The sleep comes after the checks, so a port found on the first pass
                        // costs no delay. An interrupt is swallowed and polling continues; because
                        // sleep clears the thread's interrupt flag when it throws, the flag is
                        // gone afterwards.
                        try { Thread.sleep(100L); } catch (InterruptedException ignored) {}
                    }
                    // The order of priority is a detected port, then the requested port if
                    // published is true, else the starting value. Example: no argument is given
                    // and publishing succeeds with requested 51234, but no getter ever returns a
                    // positive value. After about 5 seconds minecraftPort becomes 51234.
                    if (detectedPort > 0) {
                        minecraftPort = detectedPort;
                    } else if (published) {
                        // Fallback: use the port we requested for LAN
                        minecraftPort = requested;
                        System.out.println("[TunnelCommands] Falling back to requested LAN port: " + requested);
                    }
                } else if (overrideMcPort <= 0) {
                    // Dedicated server without an explicit port: use the server's own port if it reports one
                    int detected = server.m_7010_();
                    // Only a positive value from m_7010_ replaces the starting 25565.
                    if (detected > 0) minecraftPort = detected;
                }
            } catch (Throwable ignored) {}
            // The lambdas passed below may capture only effectively final locals, and
            // minecraftPort is reassigned above, so this final copy is what they print.
            final int mcPortFinal = minecraftPort;

            // createHostSession receives the resolved port and returns the token that is shown or
            // hidden below. If it throws, nothing after this line is printed and the outer catch
            // reports the message.
            String token = manager.createHostSession(bindPort, minecraftHost, minecraftPort, maxPeers, ttlSeconds);

            source.m_288197_(() -> Component.m_237113_("§a§l✓ Tunnel Created!"), false);
            source.m_288197_(() -> Component.m_237113_("§7Max Peers: §f" + maxPeers), false);
            source.m_288197_(() -> Component.m_237113_("§7TTL: §f" + formatDuration(ttlSeconds)), false);
            source.m_288197_(() -> Component.m_237113_("§7Listening on port: §f" + bindPort), false);
            source.m_288197_(() -> Component.m_237113_("§7Forwarding to local server: §flocalhost:" + mcPortFinal), false);
            // 25565 counts as the default and a non-positive value as unknown, so only another
            // positive port gets the detected-port line. An explicit argument such as 25570 is
            // also reported here as detected.
            if (mcPortFinal > 0 && mcPortFinal != 25565) { // Highlight actual LAN port if it differs from the default MC port
                source.m_288197_(() -> Component.m_237113_("§7Detected LAN port: §f" + mcPortFinal), false);
            } else {
                source.m_288197_(() -> Component.m_237113_("§8If singleplayer, ensure your world is opened to LAN or pass a port: /tunnel create <peers> <ttl> <mcPort>."), false);
            }
            source.m_288197_(() -> Component.m_237113_("§8Tip: If singleplayer, open your world to LAN; this auto-detects the LAN port."), false);
            source.m_288197_(() -> Component.m_237113_(""), false);
            
            // SECURITY: Only show token in chat if configured
            if (shouldShowTokenInChat()) {
                // The token is not written out as text here. It is carried in the click event,
                // copied when the player clicks, and a hover hint explains this. The component is
                // built once and captured by the supplier below.
                Component tokenComponent = Component.m_237113_("§e§l[CLICK TO COPY TOKEN]")
                        .m_6270_(Style.f_131099_
                                .m_131142_(new ClickEvent(ClickEvent.Action.COPY_TO_CLIPBOARD, token))
                                .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                                        Component.m_237113_("§7Click to copy connection token")))
                        );
                source.m_288197_(() -> tokenComponent, false);
                source.m_288197_(() -> Component.m_237113_("§7Share this token with friends to allow them to connect."), false);
            } else {
                source.m_288197_(() -> Component.m_237113_("§7Token generated (not shown for privacy)."), false);
            }
            source.m_288197_(() -> Component.m_237113_("§7Use §f/tunnel invite §7to copy token to clipboard."), false);
            source.m_288197_(() -> Component.m_237113_("§7Clients can use §f/tunnel connect paste §7to read token from clipboard."), false);

            return 1;

        } catch (Exception e) {
            // A null message prints as the text null; the stack trace goes to standard error.
            source.m_81352_(Component.m_237113_("§cFailed to create tunnel: " + e.getMessage()));
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Reads the token from the manager's active server on each call instead of keeping it from
     * createTunnel. It shows the token through the same click-to-copy component as creation when
     * chat display is allowed.
     */
    private static int showToken(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        TunnelManager manager = TunnelManager.getInstance();

        if (!manager.isHosting()) {
            source.m_81352_(Component.m_237113_("§cNo active tunnel. Use /tunnel create first."));
            return 0;
        }

        // The isHosting guard above is the only check before getActiveServer is dereferenced.
        // Unlike invitePlayer, this method does not check for a null or empty token.
        String token = manager.getActiveServer().getConnectionToken();
        source.m_288197_(() -> Component.m_237113_("§a§lConnection Token:"), false);
        
        // SECURITY: Only show token in chat if configured
        if (shouldShowTokenInChat()) {
            Component tokenComponent = Component.m_237113_("§e§l[CLICK TO COPY TOKEN]")
                    .m_6270_(Style.f_131099_
                            .m_131142_(new ClickEvent(ClickEvent.Action.COPY_TO_CLIPBOARD, token))
                            .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                                    Component.m_237113_("§7Click to copy connection token")))
                    );
            source.m_288197_(() -> tokenComponent, false);
        } else {
            // The hidden branch points to invite, which copies to a clipboard without needing the
            // chat component.
            source.m_288197_(() -> Component.m_237113_("§7Token hidden for privacy. Use §f/tunnel invite §7to copy to clipboard."), false);
        }

        return 1;
    }

    /**
     * Copies the host token to a clipboard, trying the Minecraft client clipboard first and then
     * the AWT system clipboard. It prints the token as plain chat text only when both fail. It
     * returns 1 after a copy and 0 when there is no session, the token is empty, or neither
     * clipboard works.
     */
    private static int invitePlayer(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        TunnelManager manager = TunnelManager.getInstance();

        if (!manager.isHosting()) {
            source.m_81352_(Component.m_237113_("§cNo active tunnel. Use /tunnel create first."));
            return 0;
        }

        String token = manager.getActiveServer().getConnectionToken();
        // A null or empty token is refused before any clipboard is touched, since there would be
        // nothing to copy.
        if (token == null || token.isEmpty()) {
            source.m_81352_(Component.m_237113_("§cFailed to generate token."));
            return 0;
        }
        
        // SECURITY: Clipboard access may not be allowed in some environments (sandboxing)
        // Try Minecraft's clipboard API first
        try {
            try {
                // The clipboard belongs to the client thread, not the server thread running this
                Minecraft.m_91087_().execute(() -> Minecraft.m_91087_().f_91068_.m_90911_(token));
                source.m_288197_(() -> Component.m_237113_("§a✓ Token copied to clipboard!"), false);
                source.m_288197_(() -> Component.m_237113_("§7Share it with friends to let them connect."), false);
                return 1;
            } catch (Throwable mcError) {
                // Fallback to AWT Toolkit (may fail in sandboxed environments)
                try {
                    Toolkit toolkit = Toolkit.getDefaultToolkit();
                    // If either the toolkit or the clipboard is null, control skips to the
                    // manual-copy message below instead of reporting success.
                    if (toolkit != null) {
                        Clipboard clipboard = toolkit.getSystemClipboard();
                        if (clipboard != null) {
                            // A null owner means no callback is made when another program later
                            // replaces the clipboard contents.
                            clipboard.setContents(new StringSelection(token), null);
                            source.m_288197_(() -> Component.m_237113_("§a✓ Token copied to clipboard!"), false);
                            source.m_288197_(() -> Component.m_237113_("§7Share it with friends to let them connect."), false);
                            return 1;
                        }
                    }
                } catch (Throwable awtError) {
                    // Both methods failed
                }
                
                // Both methods failed - clipboard not available
                source.m_81352_(Component.m_237113_("§cClipboard unavailable. Token must be copied manually."));
                // Printing the token as plain text still lets the host share it by hand. The
                // return value of 0 marks the copy itself as failed.
                source.m_288197_(() -> Component.m_237113_("§7Token: §f" + token), false);
                return 0;
            }
        } catch (Exception e) {
            // getMessage may be null, so the exception's simple class name is used in that case.
            String errorMsg = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            source.m_81352_(Component.m_237113_("§cFailed to copy to clipboard: " + errorMsg));
            source.m_288197_(() -> Component.m_237113_("§7Token: §f" + token), false);
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * The joining counterpart of createTunnel. It refuses while any session is active or when the
     * source is not a player. It then passes the token, the fixed local proxy port 25999, the
     * player's m_20148_ value and the m_7755_ text to manager.connectToHost. Success lines print
     * only after that call returns; any Exception from it is reported and gives 0.
     */
    private static int connectToHost(CommandContext<CommandSourceStack> ctx, String token) {
        CommandSourceStack source = ctx.getSource();
        TunnelManager manager = TunnelManager.getInstance();

        try {
            if (manager.isConnected()) {
                source.m_81352_(Component.m_237113_("§cAlready connected. Use /tunnel stop first."));
                return 0;
            }

            if (manager.isHosting()) {
                source.m_81352_(Component.m_237113_("§cCurrently hosting. Use /tunnel stop first."));
                return 0;
            }

            // A null from m_230896_ is treated as a non-player source and refused.
            ServerPlayer player = source.m_230896_();
            if (player == null) {
                source.m_81352_(Component.m_237113_("§cThis command must be run by a player."));
                return 0;
            }

            // Client mode: Local proxy port where Minecraft connects
            int localPort = 25999; // Local port for Minecraft client

            // The connecting message goes out before connectToHost, so the player sees progress if
            // that call takes time. It is not withdrawn if the call throws.
            source.m_288197_(() -> Component.m_237113_("§eConnecting to host..."), false);

            // The greedy token is passed exactly as typed, including any inner spaces.
            manager.connectToHost(token, localPort, player.m_20148_(), player.m_7755_().getString());

            source.m_288197_(() -> Component.m_237113_("§a§l✓ Connected!"), false);
            source.m_288197_(() -> Component.m_237113_("§7Local proxy: §flocalhost:" + localPort), false);
            source.m_288197_(() -> Component.m_237113_("§7Add server: §f127.0.0.1:" + localPort), false);
            source.m_288197_(() -> Component.m_237113_("§aConnect your Minecraft client to that address to join!"), false);

            return 1;

        } catch (Exception e) {
            source.m_81352_(Component.m_237113_("§cConnection failed: " + e.getMessage()));
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Same flow as connectToHost, but it first reads the token from a clipboard. Here the player
     * check runs before the session checks, the reverse of connectToHost. The string read is
     * tested for blankness after trimming, but the untrimmed string is what gets passed on.
     */
    private static int connectFromClipboard(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        TunnelManager manager = TunnelManager.getInstance();

        try {
            ServerPlayer player = source.m_230896_();
            if (player == null) {
                source.m_81352_(Component.m_237113_("§cThis command must be run by a player."));
                return 0;
            }

            if (manager.isConnected()) {
                source.m_81352_(Component.m_237113_("§cAlready connected. Use /tunnel stop first."));
                return 0;
            }

            if (manager.isHosting()) {
                source.m_81352_(Component.m_237113_("§cCurrently hosting. Use /tunnel stop first."));
                return 0;
            }

            // Prefer Minecraft API and fall back to AWT if needed
            String token = null;
            try {
                // The Minecraft clipboard is read first. Any Throwable here leaves token null so
                // that the AWT attempt below runs.
                token = Minecraft.m_91087_().f_91068_.m_90876_();
            } catch (Throwable ignored) {
                // Ignore; try AWT fallback below
            }

            // AWT is used only when the first read gave null. An empty string from the first read
            // skips AWT and is refused by the blank check below.
            if (token == null) {
                try {
                    // Expect clipboard contains the token string (may throw under restrictions)
                    Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
                    // getData with stringFlavor throws UnsupportedFlavorException when the
                    // clipboard holds no text. That case, like other clipboard errors, is reported
                    // and returns 0.
                    Object data = cb.getData(DataFlavor.stringFlavor);
                    token = data != null ? data.toString() : null;
                } catch (Exception ex) {
                    source.m_81352_(Component.m_237113_("§cClipboard not available: " + ex.getMessage()));
                    return 0;
                }
            }
            // Whitespace-only content counts as empty: a value of three spaces trims to nothing
            // and is refused.
            if (token == null || token.trim().isEmpty()) {
                source.m_81352_(Component.m_237113_("§cClipboard is empty or doesn't contain a token."));
                return 0;
            }

            // Client mode: Local proxy port where Minecraft connects
            int localPort = 25999; // Local port for Minecraft client

            source.m_288197_(() -> Component.m_237113_("§eConnecting to host..."), false);

            // The token goes on untrimmed, so leading or trailing whitespace copied with it
            // reaches connectToHost unchanged.
            manager.connectToHost(token, localPort, player.m_20148_(), player.m_7755_().getString());

            source.m_288197_(() -> Component.m_237113_("§a§l✓ Connected!"), false);
            source.m_288197_(() -> Component.m_237113_("§7Local proxy: §flocalhost:" + localPort), false);
            source.m_288197_(() -> Component.m_237113_("§7Add server: §f127.0.0.1:" + localPort), false);
            source.m_288197_(() -> Component.m_237113_("§aConnect your Minecraft client to that address to join!"), false);

            return 1;

        } catch (Exception e) {
            source.m_81352_(Component.m_237113_("§cConnection failed: " + e.getMessage()));
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Refuses only when neither mode is active. Otherwise stopAll ends whichever session exists,
     * and success is printed without checking any result from that call.
     */
    private static int stopSession(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        TunnelManager manager = TunnelManager.getInstance();

        if (!manager.isHosting() && !manager.isConnected()) {
            source.m_81352_(Component.m_237113_("§cNo active tunnel session."));
            return 0;
        }

        manager.stopAll();
        source.m_288197_(() -> Component.m_237113_("§a✓ Tunnel session stopped."), false);

        return 1;
    }

    /**
     * Prints a framed report built from getStatus. An inactive session prints a hint and returns 1
     * before the footer. Host mode lists each peer from getConnectedPeers with its byte counts,
     * and client mode shows the host name, proxy port and byte totals. An active status whose mode
     * is neither host nor client prints only the header and footer.
     */
    private static int showStatus(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        TunnelManager manager = TunnelManager.getInstance();

        TunnelManager.SessionStatus status = manager.getStatus();

        source.m_288197_(() -> Component.m_237113_("§b§l═══ Tunnel Status ═══"), false);

        if (!status.active) {
            source.m_288197_(() -> Component.m_237113_("§7Mode: §cInactive"), false);
            source.m_288197_(() -> Component.m_237113_("§7Use §f/tunnel create §7to host or §f/tunnel connect §7to join."), false);
            return 1;
        } else if ("host".equals(status.mode)) {
            source.m_288197_(() -> Component.m_237113_("§7Mode: §aHost"), false);
            source.m_288197_(() -> Component.m_237113_("§7Connected Peers: §f" + status.peerCount), false);

            // The peer list is printed only when the status snapshot reports a positive count.
            if (status.peerCount > 0) {
                source.m_288197_(() -> Component.m_237113_("§7Peers:"), false);
                for (PeerConnection peer : manager.getConnectedPeers()) {
                    // Each peer line is built into its own local so the lambda captures that
                    // iteration's text. For example, a peer with 2048 bytes sent and 500 received
                    // shows (↑ 2.0 KB ↓ 500B) after its name.
                    String peerInfo = String.format("  §f%s §7(↑ %s ↓ %s)",
                            peer.getPeerName(),
                            formatBytes(peer.getBytesSent()),
                            formatBytes(peer.getBytesReceived()));
                    source.m_288197_(() -> Component.m_237113_(peerInfo), false);
                }
            }
        } else if ("client".equals(status.mode)) {
            source.m_288197_(() -> Component.m_237113_("§7Mode: §aClient"), false);
            source.m_288197_(() -> Component.m_237113_("§7Connected to: §f" + status.hostName), false);
            source.m_288197_(() -> Component.m_237113_("§7Local proxy: §flocalhost:" + status.localPort), false);
            source.m_288197_(() -> Component.m_237113_("§7Data sent: §f" + formatBytes(status.bytesSent)), false);
            source.m_288197_(() -> Component.m_237113_("§7Data received: §f" + formatBytes(status.bytesReceived)), false);
        }

        source.m_288197_(() -> Component.m_237113_("§b§l═══════════════════"), false);

        return 1;
    }

    /**
     * Refuses non-player sources, then hands a task to the client's execute. That task builds a
     * TunnelStatusScreen from the f_91080_ value read when the task runs and passes it to
     * m_91152_. The method returns 1 once the task is handed over, not when the screen appears.
     */
    private static int openGui(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();

        if (source.m_230896_() == null) {
            source.m_81352_(Component.m_237113_("§cThis command must be run by a player."));
            return 0;
        }

        try {
            // Open GUI on client side
            Minecraft.m_91087_().execute(() -> {
                Minecraft.m_91087_().m_91152_(
                        new TunnelStatusScreen(Minecraft.m_91087_().f_91080_)
                );
            });

            return 1;
        } catch (Exception e) {
            source.m_81352_(Component.m_237113_("§cFailed to open GUI: " + e.getMessage()));
            return 0;
        }
    }

    /**
     * Same as openGui, but the task builds an AdvancedStatusScreen.
     */
    private static int openAdvancedGui(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();

        if (source.m_230896_() == null) {
            source.m_81352_(Component.m_237113_("§cThis command must be run by a player."));
            return 0;
        }

        try {
            // Open GUI on client side
            Minecraft.m_91087_().execute(() -> {
                Minecraft.m_91087_().m_91152_(
                        new AdvancedStatusScreen(Minecraft.m_91087_().f_91080_)
                );
            });

            return 1;
        } catch (Exception e) {
            source.m_81352_(Component.m_237113_("§cFailed to open GUI: " + e.getMessage()));
            return 0;
        }
    }

    /**
     * Prints a start message, runs NetworkDiagnostics.runDiagnostics on the calling thread, then
     * prints the report fields. Null public or IPv6 addresses show as Unknown or Not available.
     * STUN details appear only when behindNAT is set and STUN produced a mapped address.
     */
    private static int runDiagnostics(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();

        source.m_288197_(() -> Component.m_237113_("§e§lRunning network diagnostics..."), false);

        // The command does not continue until this call returns, so nothing below prints before
        // the full report exists.
        NetworkDiagnostics.DiagnosticReport report = NetworkDiagnostics.runDiagnostics();

        source.m_288197_(() -> Component.m_237113_("§b§l═══ Network Diagnostics ═══"), false);
        source.m_288197_(() -> Component.m_237113_("§7Local IPv4: §f" + report.localIP), false);
        source.m_288197_(() -> Component.m_237113_("§7Public IPv4: §f" + (report.publicIP != null ? report.publicIP : "Unknown")), false);
        source.m_288197_(() -> Component.m_237113_("§7Local IPv6: §f" + (report.localIPv6 != null ? report.localIPv6 : "Not available")), false);
        source.m_288197_(() -> Component.m_237113_("§7Public IPv6: §f" + (report.publicIPv6 != null ? report.publicIPv6 : "Not available")), false);

        if (report.hasPublicIPv6) {
            source.m_288197_(() -> Component.m_237113_("§a⚡ IPv6 Available - NAT bypass possible!"), false);
        }

        source.m_288197_(() -> Component.m_237113_("§7Internet (IPv4): " + (report.hasInternet ? "§a✓ Connected" : "§c✗ No connection")), false);
        source.m_288197_(() -> Component.m_237113_("§7Internet (IPv6): " + (report.hasIPv6Internet ? "§a✓ Connected" : "§c✗ No connection")), false);

        if (report.behindNAT) {
            source.m_288197_(() -> Component.m_237113_("§7NAT: §e⚠ Behind NAT (" + report.natType.getDescription() + ")"), false);
            // Show NAT detection details
            if (report.stunOk && report.mappedPublicIP != null) {
                source.m_288197_(() -> Component.m_237113_("§8• STUN mapping: §7" + report.mappedPublicIP + ":" + report.mappedPublicPort), false);
                source.m_288197_(() -> Component.m_237113_("§8• Port-preserving: §7" + (report.stunPortPreserving ? "Yes" : "No") + " §8│ Varies across servers: §7" + (report.stunMappingVaries ? "Yes" : "No")), false);
                // stunReliability is scaled by 100 and cast to int, which truncates: 0.666 becomes
                // 66.
                source.m_288197_(() -> Component.m_237113_("§8• STUN reachability: §7" + report.stunSuccessful + "/" + report.stunTotal + " (" + (int)(report.stunReliability * 100.0) + "%)"), false);
                if (report.stunMappings != null && !report.stunMappings.isEmpty()) {
                    StringBuilder sb = new StringBuilder();
                    // At most three mappings are listed. With five, the line shows the first three
                    // joined by commas, followed by " …+2 more".
                    int show = Math.min(report.stunMappings.size(), 3);
                    for (int i = 0; i < show; i++) {
                        sb.append(report.stunMappings.get(i).toString());
                        if (i + 1 < show) sb.append(", ");
                    }
                    if (report.stunMappings.size() > show) {
                        sb.append(" …+").append(report.stunMappings.size() - show).append(" more");
                    }
                    String mappingsStr = sb.toString();
                    source.m_288197_(() -> Component.m_237113_("§8• STUN mappings: §7" + mappingsStr), false);
                }
                // The reason line is printed only when natReason is non-null and non-empty.
                if (report.natReason != null && !report.natReason.isEmpty()) {
                    source.m_288197_(() -> Component.m_237113_("§8• Reason: §7" + report.natReason), false);
                }
            } else {
                source.m_288197_(() -> Component.m_237113_("§8• STUN: §7No response from servers (UDP may be blocked)"), false);
            }
        } else {
            source.m_288197_(() -> Component.m_237113_("§7NAT: §a✓ Direct"), false);
        }

        source.m_288197_(() -> Component.m_237113_("§7UPnP: " + (report.upnpAvailable ? "§a✓ Available" : "§c✗ Not available")), false);
        source.m_288197_(() -> Component.m_237113_("§7Firewall: " + (report.firewallDetected ? "§e⚠ Detected" : "§a✓ None detected")), false);

        // availablePorts is printed using its own toString. It is dereferenced directly, so it
        // must be non-null.
        if (!report.availablePorts.isEmpty()) {
            source.m_288197_(() -> Component.m_237113_("§7Available ports: §f" + report.availablePorts), false);
        }

        source.m_288197_(() -> Component.m_237113_(""), false);
        source.m_288197_(() -> Component.m_237113_("§6Recommendation:"), false);
        source.m_288197_(() -> Component.m_237113_("§7" + report.getRecommendation()), false);
        source.m_288197_(() -> Component.m_237113_("§b§l═══════════════════"), false);

        return 1;
    }
    
    /**
     * Prints fixed help text, one message per line. It is the target of both bare /tunnel and
     * /tunnel help, and the defaults it lists, 4 peers and 3600 seconds, match the values passed
     * in register.
     */
    private static int showHelp(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();

        source.m_288197_(() -> Component.m_237113_("§b§l═══════════════════════════════════"), false);
        source.m_288197_(() -> Component.m_237113_("§b§l      Tunnely P2P - Commands"), false);
        source.m_288197_(() -> Component.m_237113_("§b§l═══════════════════════════════════"), false);
        source.m_288197_(() -> Component.m_237113_(""), false);

        source.m_288197_(() -> Component.m_237113_("§e§lServer Commands:"), false);
        source.m_288197_(() -> Component.m_237113_("§7/tunnel create §8[maxPeers] [ttl] [mcPort]"), false);
        source.m_288197_(() -> Component.m_237113_("  §7Create a P2P tunnel server"), false);
        source.m_288197_(() -> Component.m_237113_("  §8• §7maxPeers: Max players (default: 4)"), false);
        source.m_288197_(() -> Component.m_237113_("  §8• §7ttl: Session duration in seconds (default: 3600)"), false);
        source.m_288197_(() -> Component.m_237113_("  §8• §7mcPort: Minecraft port (default: auto-detect)"), false);
        source.m_288197_(() -> Component.m_237113_(""), false);

        source.m_288197_(() -> Component.m_237113_("§7/tunnel token"), false);
        source.m_288197_(() -> Component.m_237113_("  §7Display your connection token"), false);
        source.m_288197_(() -> Component.m_237113_(""), false);

        source.m_288197_(() -> Component.m_237113_("§7/tunnel invite"), false);
        source.m_288197_(() -> Component.m_237113_("  §7Copy connection token to clipboard"), false);
        source.m_288197_(() -> Component.m_237113_(""), false);

        source.m_288197_(() -> Component.m_237113_("§e§lClient Commands:"), false);
        source.m_288197_(() -> Component.m_237113_("§7/tunnel connect §8<token>"), false);
        source.m_288197_(() -> Component.m_237113_("  §7Connect to a host using their token"), false);
        source.m_288197_(() -> Component.m_237113_(""), false);

        source.m_288197_(() -> Component.m_237113_("§7/tunnel connect paste"), false);
        source.m_288197_(() -> Component.m_237113_("  §7Connect using token from clipboard"), false);
        source.m_288197_(() -> Component.m_237113_(""), false);

        source.m_288197_(() -> Component.m_237113_("§e§lGeneral Commands:"), false);
        source.m_288197_(() -> Component.m_237113_("§7/tunnel stop"), false);
        source.m_288197_(() -> Component.m_237113_("  §7Stop current tunnel session"), false);
        source.m_288197_(() -> Component.m_237113_(""), false);

        source.m_288197_(() -> Component.m_237113_("§7/tunnel status"), false);
        source.m_288197_(() -> Component.m_237113_("  §7Show current tunnel status"), false);
        source.m_288197_(() -> Component.m_237113_(""), false);

        source.m_288197_(() -> Component.m_237113_("§7/tunnel diagnostics"), false);
        source.m_288197_(() -> Component.m_237113_("  §7Run network diagnostics"), false);
        source.m_288197_(() -> Component.m_237113_(""), false);

        source.m_288197_(() -> Component.m_237113_("§e§lGUI Commands:"), false);
        source.m_288197_(() -> Component.m_237113_("§7/tunnel gui"), false);
        source.m_288197_(() -> Component.m_237113_("  §7Open status screen"), false);
        source.m_288197_(() -> Component.m_237113_(""), false);

        source.m_288197_(() -> Component.m_237113_("§7/tunnel advanced"), false);
        source.m_288197_(() -> Component.m_237113_("  §7Open advanced status screen"), false);
        source.m_288197_(() -> Component.m_237113_(""), false);

        source.m_288197_(() -> Component.m_237113_("§e§lConfiguration:"), false);
        source.m_288197_(() -> Component.m_237113_("§7/tunnel config reload"), false);
        source.m_288197_(() -> Component.m_237113_("  §7Reload configuration"), false);
        source.m_288197_(() -> Component.m_237113_(""), false);

        source.m_288197_(() -> Component.m_237113_("§7/tunnel config reset"), false);
        source.m_288197_(() -> Component.m_237113_("  §7Reset config to defaults"), false);
        source.m_288197_(() -> Component.m_237113_(""), false);

        source.m_288197_(() -> Component.m_237113_("§6§lTip:"), false);
        source.m_288197_(() -> Component.m_237113_("§7Press §e[U] §7to open the Tunnely Management Screen"), false);
        source.m_288197_(() -> Component.m_237113_("§7for easy access to all features!"), false);
        source.m_288197_(() -> Component.m_237113_(""), false);

        source.m_288197_(() -> Component.m_237113_("§b§l═══════════════════════════════════"), false);

        return 1;
    }

    /**
     * Delegates to TunnelConfig.reload. Any Exception, checked or runtime, becomes an error
     * message and a return of 0.
     */
    private static int reloadConfig(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        try {
            TunnelConfig.getInstance().reload();
            source.m_288197_(() -> Component.m_237113_("§a✓ Configuration reloaded"), false);
            return 1;
        } catch (Exception e) {
            source.m_81352_(Component.m_237113_("§cFailed to reload config: " + e.getMessage()));
            return 0;
        }
    }

    /**
     * Delegates to TunnelConfig.resetToDefaults and reports any Exception the same way
     * reloadConfig does.
     */
    private static int resetConfig(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        try {
            TunnelConfig.getInstance().resetToDefaults();
            source.m_288197_(() -> Component.m_237113_("§a✓ Configuration reset to defaults"), false);
            return 1;
        } catch (Exception e) {
            source.m_81352_(Component.m_237113_("§cFailed to reset config: " + e.getMessage()));
            return 0;
        }
    }

    /**
     * Picks the largest unit that fits and truncates by integer division: 90 gives 1m, 5400 gives
     * 1h, and 59 gives 59s. Because create's ttl range is 60 to 86400, the seconds branch is never
     * reached from createTunnel.
     */
    private static String formatDuration(long seconds) {
        if (seconds < 60) return seconds + "s";
        if (seconds < 3600) return (seconds / 60) + "m";
        return (seconds / 3600) + "h";
    }

    /**
     * Uses binary units with one decimal: 1536 gives 1.5 KB and 1023 gives 1023B. The gigabyte
     * bound 1024*1024*1024 is 1073741824, which still fits in an int. String.format uses the
     * default locale, so the decimal separator may be a comma. Negative values fall into the first
     * branch.
     */
    private static String formatBytes(long bytes) {
        if (bytes < 1024) return bytes + "B";
        if (bytes < 1024 * 1024) return String.format("%.1f KB", bytes / 1024.0);
        if (bytes < 1024 * 1024 * 1024) return String.format("%.1f MB", bytes / (1024.0 * 1024.0));
        return String.format("%.1f GB", bytes / (1024.0 * 1024.0 * 1024.0));
    }

    /** Try to find a free TCP port on localhost. */
    private static int findFreeTcpPort() {
        // Binding port 0 lets the operating system pick a free port. Try-with-resources closes the
        // socket before the number is returned, so the port is only known to have been free at
        // that moment. Any failure yields 0.
        try (ServerSocket ss = new ServerSocket(0)) {
            ss.setReuseAddress(true);
            return ss.getLocalPort();
        } catch (Exception ignored) {
            return 0; // fallback; caller will treat as unknown
        }
    }
    
    /**
     * SECURITY: Check if tokens should be shown in chat.
     * In mod context, shows tokens only if configured or in debug mode.
     */
    private static boolean shouldShowTokenInChat() {
        // The Class.forName probe decides the mode. If the Architectury Platform class loads, the
        // answer is showTokenInChat or debug from TunnelConfig. If that class is absent, or
        // getInstance or the field read throws anything, the catch returns true.
        try {
            // Try to check if Architectury is available (mod context)
            Class.forName("dev.architectury.platform.Platform");
            TunnelConfig config = TunnelConfig.getInstance();
            return config.showTokenInChat || config.debug;
        } catch (Throwable e) {
            // Not in mod context - show token (standalone mode)
            return true;
        }
    }
}
