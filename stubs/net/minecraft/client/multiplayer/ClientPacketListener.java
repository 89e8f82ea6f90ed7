/* Stand-in for Minecraft 1.20.1 (net.minecraft), which no registry serves: a plain stand-in with only the members the mod calls, in their runtime (SRG) names. */
package net.minecraft.client.multiplayer;

import java.util.function.Consumer;

/** The player's connection to the server: a command typed by the player goes to the server. */
public class ClientPacketListener {
    private final Consumer<String> server;

    public ClientPacketListener(Consumer<String> server) {
        this.server = server;
    }

    public void m_246623_(String command) {
        server.accept(command);
    }
}
