/* Stand-in for Minecraft 1.20.1 (net.minecraft), which no registry serves: a plain stand-in with only the members the mod calls, in their runtime (SRG) names. */
package net.minecraft.client.player;

import java.util.function.Consumer;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;

public class LocalPlayer {
    public final ClientPacketListener f_108617_;
    private final Consumer<String> chat;

    public LocalPlayer(ClientPacketListener connection, Consumer<String> chat) {
        this.f_108617_ = connection;
        this.chat = chat;
    }

    /**
     * Ignores actionBar; Minecraft shows such text apart from chat.
     */
    public void m_5661_(Component message, boolean actionBar) {
        chat.accept("[chat] " + message);
    }
}
