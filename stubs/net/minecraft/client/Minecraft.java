/* Stand-in for Minecraft 1.20.1 (net.minecraft), which no registry serves: a plain stand-in with only the members the mod calls, in their runtime (SRG) names. */
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;

/** The game client: one instance, with the singleplayer world's server beside it. */
public class Minecraft {
    private static Minecraft instance;

    public Screen f_91080_;
    public final KeyboardHandler f_91068_ = new KeyboardHandler();
    public LocalPlayer f_91074_;
    public ClientLevel f_91073_;
    public final Font f_91062_ = new Font();
    /** The key mappings in the game's options; the Controls screen lists these. */
    public final List<KeyMapping> keyMappings = new ArrayList<>();
    private final User user;
    private final IntegratedServer singleplayerServer;

    public Minecraft(User user, IntegratedServer singleplayerServer) {
        this.user = user;
        this.singleplayerServer = singleplayerServer;
        instance = this;
    }

    public static Minecraft m_91087_() {
        return instance;
    }

    /** Opens a screen; with none and no world loaded, the title screen. */
    public void m_91152_(Screen screen) {
        if (screen == null && f_91073_ == null) {
            screen = new TitleScreen();
        }
        // The old screen gets no removed() call here, unlike in the game.
        f_91080_ = screen;
        if (screen != null) {
            // Fixed 427x240 here; the game uses the scaled window size.
            screen.m_6575_(this, 427, 240);
        }
    }

    /** Runs a task on the client thread; the stand-in runs it on the calling thread. */
    public void execute(Runnable task) {
        task.run();
    }

    public IntegratedServer m_91092_() {
        return singleplayerServer;
    }

    public User m_91094_() {
        return user;
    }
}
