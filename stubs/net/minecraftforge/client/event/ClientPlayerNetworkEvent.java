/* Stand-in for Minecraft Forge 1.20.1 (net.minecraftforge), which no registry serves: a plain stand-in with only what the mod calls. */
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

public class ClientPlayerNetworkEvent extends Event {
    public static class LoggingIn extends ClientPlayerNetworkEvent {
    }
}
