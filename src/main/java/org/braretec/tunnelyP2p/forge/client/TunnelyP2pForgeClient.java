/*
 * Connects the client side to Forge's two event buses. init subscribes the nested listener class
 * to the mod bus, where the one shared key mapping is registered. It subscribes this class to the
 * game bus, where each client tick polls that same key object and each login is passed on to
 * ClientEventHandler. Because the registered mapping and the polled mapping are one static
 * instance, rebinding it in Controls affects the tick check.
 */
package org.braretec.tunnelyP2p.forge.client;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.braretec.tunnelyP2p.client.ClientEventHandler;
import org.braretec.tunnelyP2p.gui.TunnelyManagementScreen;

/**
 * Client-only hooks: the U key that opens the management screen, and the world-join welcome.
 */
public final class TunnelyP2pForgeClient {
    /** GLFW key code of U; players can rebind it in Controls. */
    public static final KeyMapping OPEN_MANAGEMENT_KEY = new KeyMapping(
            "key.tunnelyp2p.open_management", 85, "key.categories.tunnelyp2p");

    private TunnelyP2pForgeClient() {}

    public static void init() {
        // Registering a Class object subscribes its static @SubscribeEvent methods. This must
        // happen before the mod bus posts RegisterKeyMappingsEvent, or the key is never
        // registered.
        FMLJavaModLoadingContext.get().getModEventBus().register(ModBusEvents.class);
        MinecraftForge.EVENT_BUS.register(TunnelyP2pForgeClient.class);
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // The loop keeps opening a new TunnelManagementScreen for as long as m_90859_ returns
        // true. Each pass hands the constructor mc.f_91080_ as it stands at that moment.
        while (OPEN_MANAGEMENT_KEY.m_90859_()) {
            Minecraft mc = Minecraft.m_91087_();
            mc.m_91152_(new TunnelyManagementScreen(mc.f_91080_));
        }
    }

    @SubscribeEvent
    public static void onLoggingIn(ClientPlayerNetworkEvent.LoggingIn event) {
        ClientEventHandler.onClientPlayerJoin(Minecraft.m_91087_());
    }

    /** Listeners for the mod bus, where key mappings are registered. */
    public static final class ModBusEvents {
        private ModBusEvents() {}

        @SubscribeEvent
        public static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
            event.register(OPEN_MANAGEMENT_KEY);
        }
    }
}
