/* Stand-in for Minecraft 1.20.1 (net.minecraft), which no registry serves: a plain stand-in with only the members the mod calls, in their runtime (SRG) names. */
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Who runs a command: a player, or the console when player is null. Chat goes to out. */
public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerPlayer player;
    private final Consumer<String> out;

    public CommandSourceStack(MinecraftServer server, ServerPlayer player, Consumer<String> out) {
        this.server = server;
        this.player = player;
        this.out = out;
    }

    /**
     * Ignores broadcastToOps; Minecraft also tells the other operators.
     */
    public void m_288197_(Supplier<Component> message, boolean broadcastToOps) {
        out.accept("[chat] " + message.get());
    }

    public void m_81352_(Component message) {
        out.accept("[chat] [failure] " + message);
    }

    public MinecraftServer m_81377_() {
        return server;
    }

    public ServerPlayer m_230896_() {
        return player;
    }
}
