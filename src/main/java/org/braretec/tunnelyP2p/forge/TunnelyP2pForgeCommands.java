package org.braretec.tunnelyP2p.forge;

import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.braretec.tunnelyP2p.TunnelyP2p;
import org.braretec.tunnelyP2p.commands.TunnelCommands;

/**
 * Forge command registration.
 * Commands are registered on the Forge event bus.
 */
@Mod.EventBusSubscriber(modid = "tunnelyp2p")
public class TunnelyP2pForgeCommands {

    /**
     * No bus is given, so this listens on the game event bus, where command registration is
     * raised, not the mod bus.
     */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // Tunnel commands are added to the dispatcher each time the game raises this event, so
        // registration must stay free of one-time side effects.
        TunnelCommands.register(event.getDispatcher());
    }

    /**
     * Tunnel sessions end with the game's server, so no host or proxy outlives it.
     */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        TunnelyP2p.shutdown();
    }
}
