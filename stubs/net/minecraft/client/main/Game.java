/* Stand-in for Minecraft 1.20.1 (net.minecraft), which no registry serves: the stand-in game that plays the host's part for the mod, and no more. */
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.ModLoader;

/**
 * The running game: loads the mod, starts the server, and takes one line of console input at a
 * time. Everything the player would see is printed to out.
 */
public final class Game {
    private static final Map<String, Integer> KEYS = Map.of("U", 85, "ESCAPE", 256, "UP", 265, "DOWN", 264,
            "PAGE_UP", 266, "PAGE_DOWN", 267, "HOME", 268, "END", 269);

    private final PrintStream out;
    private final MinecraftServer server;
    private final Minecraft minecraft;
    private final ServerPlayer player;
    private String shownScreen = "";

    private Game(PrintStream out, MinecraftServer server, Minecraft minecraft, ServerPlayer player) {
        this.out = out;
        this.server = server;
        this.minecraft = minecraft;
        this.player = player;
    }

    /** A client with its singleplayer server, or with dedicated a server listening on port. */
    public static Game start(boolean dedicated, int port, String playerName, PrintStream out) throws Exception {
        MinecraftServer server;
        Minecraft minecraft = null;
        ServerPlayer player = null;
        if (dedicated) {
            server = new DedicatedServer(port);
        } else {
            IntegratedServer integrated = new IntegratedServer();
            server = integrated;
            String uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + playerName).getBytes(StandardCharsets.UTF_8)).toString();
            minecraft = new Minecraft(new User(playerName, uuid), integrated);
            player = new ServerPlayer(UUID.fromString(uuid), playerName);
        }
        ModLoader.loadMods(dedicated ? Dist.DEDICATED_SERVER : Dist.CLIENT);
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server.m_129892_().m_82094_()));
        Game game = new Game(out, server, minecraft, player);
        if (dedicated) {
            out.println("Dedicated server listening on port " + server.m_7010_());
        } else {
            minecraft.m_91152_(null);
        }
        game.printScreenIfChanged();
        return game;
    }

    public static void run(String[] args, InputStream in, PrintStream out) throws Exception {
        boolean dedicated = false;
        int port = 25565;
        String name = "Player";
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--server" -> dedicated = true;
                case "--port" -> port = Integer.parseInt(args[++i]);
                case "--username" -> name = args[++i];
                default -> out.println("Unknown argument: " + args[i]);
            }
        }
        Game game = start(dedicated, port, name, out);
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            if (!game.handle(line.trim())) return;
        }
        game.quit();
    }

    /** Runs one console line; false once the game has quit. */
    public boolean handle(String line) {
        String word = line.contains(" ") ? line.substring(0, line.indexOf(' ')) : line;
        String rest = line.substring(word.length()).trim();
        if (line.startsWith("/")) {
            command(line.substring(1));
        } else if (word.equals("quit")) {
            quit();
            return false;
        } else if (minecraft == null) {
            out.println(line.isEmpty() ? "" : "A dedicated server takes commands only: /tunnel ...");
            return true;
        } else if (word.equals("join")) {
            join();
        } else if (word.equals("key") && KEYS.containsKey(rest)) {
            key(KEYS.get(rest));
        } else if (word.equals("click")) {
            click(rest);
        } else if (word.equals("type") && rest.contains("=")) {
            type(rest.substring(0, rest.indexOf('=')), rest.substring(rest.indexOf('=') + 1));
        } else if (word.equals("scroll")) {
            if (minecraft.f_91080_ != null) minecraft.f_91080_.m_6050_(0, 0, Double.parseDouble(rest));
        } else if (word.equals("clipboard")) {
            if (rest.isEmpty()) out.println("Clipboard: " + minecraft.f_91068_.m_90876_());
            else minecraft.f_91068_.m_90911_(rest);
        } else if (word.equals("screen")) {
            shownScreen = "";
        } else if (!line.isEmpty()) {
            out.println("Unknown input. Try: /tunnel ..., join, key <NAME>, click <label>, type <field>=<text>, "
                    + "scroll <n>, clipboard [text], screen, quit");
        }
        tick();
        return true;
    }

    /**
     * Runs the command straight on the server's dispatcher with a source that prints to the
     * console, where the game would send it from the client over the connection; syntax errors
     * print as chat failures.
     */
    private void command(String command) {
        CommandSourceStack source = new CommandSourceStack(server, player, out::println);
        try {
            server.m_129892_().m_82094_().execute(command, source);
        } catch (CommandSyntaxException e) {
            out.println("[chat] [failure] " + e.getMessage());
        }
    }

    /**
     * Joining is immediate and local: a fresh level and player are set, the screen is closed and
     * LoggingIn is posted, with no server handshake as in the game.
     */
    private void join() {
        minecraft.f_91073_ = new ClientLevel();
        minecraft.f_91074_ = new LocalPlayer(new ClientPacketListener(this::command), out::println);
        minecraft.m_91152_(null);
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
    }

    private void key(int code) {
        if (minecraft.f_91080_ != null) {
            minecraft.f_91080_.m_7933_(code, 0, 0);
            return;
        }
        for (KeyMapping mapping : minecraft.keyMappings) {
            if (mapping.getKey() == code) mapping.click();
        }
    }

    /** The widgets of the open screen; none when no screen is open. */
    private List<AbstractWidget> openWidgets() {
        Screen screen = minecraft.f_91080_;
        return screen != null ? screen.widgets() : List.of();
    }

    private void click(String label) {
        for (AbstractWidget widget : openWidgets()) {
            String shown = widget.label().replaceAll("^[^\\p{L}\\p{N}]+", "");
            if (widget instanceof Button button && (shown.equals(label) || widget.label().equals(label))) {
                if (!button.f_93623_) out.println("The button '" + label + "' is disabled");
                button.m_5691_();
                return;
            }
        }
        out.println("No button '" + label + "' on this screen");
    }

    private void type(String field, String text) {
        for (AbstractWidget widget : openWidgets()) {
            if (widget instanceof EditBox box && box.matches(field)) {
                box.m_94144_(text);
                return;
            }
        }
        out.println("No field '" + field + "' on this screen");
    }

    /**
     * One client tick per console line, not twenty a second as in the game; a dedicated server
     * gets none.
     */
    private void tick() {
        if (minecraft == null) return;
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent());
        if (minecraft.f_91080_ != null) minecraft.f_91080_.m_86600_();
        printScreenIfChanged();
    }

    /** The open screen as the player would see it: title, text top to bottom, widgets. */
    public String describeScreen() {
        Screen screen = minecraft.f_91080_;
        if (screen == null) return "== In game (no screen open) ==";
        GuiGraphics graphics = new GuiGraphics();
        screen.m_88315_(graphics, 0, 0, 0f);
        return "== Screen: " + screen.title() + " ==\n" + graphics.describe();
    }

    private void printScreenIfChanged() {
        if (minecraft == null) return;
        String shown = describeScreen();
        if (!shown.equals(shownScreen)) {
            out.println(shown);
            shownScreen = shown;
        }
    }

    public void quit() {
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        server.m_7570_(false);
        out.println("Stopped.");
    }
}
