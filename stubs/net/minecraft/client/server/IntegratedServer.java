/* Stand-in for Minecraft 1.20.1 (net.minecraft), which no registry serves: a plain stand-in with only the members the mod calls, in their runtime (SRG) names. */
package net.minecraft.client.server;

import java.io.IOException;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerConnectionListener;
import net.minecraft.world.level.GameType;

/** The singleplayer world's server. Opening it to LAN starts the game's listener on a port. */
public class IntegratedServer extends MinecraftServer {
    private ServerConnectionListener lanListener;

    @Override
    public boolean m_6982_() {
        return false;
    }

    @Override
    public int m_7010_() {
        return getPort();
    }

    public boolean isPublished() {
        return lanListener != null;
    }

    /**
     * Game mode and cheats are ignored here; Minecraft applies both to the opened world.
     */
    public boolean publishServer(GameType gameMode, boolean cheats, int port) {
        try {
            lanListener = new ServerConnectionListener(port);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public int getPort() {
        return lanListener != null ? lanListener.getPort() : -1;
    }

    @Override
    public void m_7570_(boolean waitForServer) {
        if (lanListener != null) lanListener.stop();
        lanListener = null;
    }
}
