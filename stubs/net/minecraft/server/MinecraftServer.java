/* Stand-in for Minecraft 1.20.1 (net.minecraft), which no registry serves: a plain stand-in with only the members the mod calls, in their runtime (SRG) names. */
package net.minecraft.server;

import net.minecraft.commands.Commands;

public abstract class MinecraftServer {
    private final Commands commands = new Commands();

    public abstract boolean m_6982_();

    public abstract int m_7010_();

    public Commands m_129892_() {
        return commands;
    }

    /** Stops the game's listener when the server halts. */
    public abstract void m_7570_(boolean waitForServer);
}
