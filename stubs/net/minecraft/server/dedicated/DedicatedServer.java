/* Stand-in for Minecraft 1.20.1 (net.minecraft), which no registry serves: a plain stand-in with only the members the mod calls, in their runtime (SRG) names. */
package net.minecraft.server.dedicated;

import java.io.IOException;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerConnectionListener;

public class DedicatedServer extends MinecraftServer {
    private final ServerConnectionListener listener;

    public DedicatedServer(int port) throws IOException {
        listener = new ServerConnectionListener(port);
    }

    @Override
    public boolean m_6982_() {
        return true;
    }

    @Override
    public int m_7010_() {
        return listener.getPort();
    }

    @Override
    public void m_7570_(boolean waitForServer) {
        // Ignores waitForServer; Minecraft joins its server thread when it is true.
        listener.stop();
    }
}
