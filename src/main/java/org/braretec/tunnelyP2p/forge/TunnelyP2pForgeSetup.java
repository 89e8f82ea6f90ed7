/*
 * Hooks the mod-bus common setup event to start TunnelyP2p's shared initialization.
 */
package org.braretec.tunnelyP2p.forge;

import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

import org.braretec.tunnelyP2p.TunnelyP2p;

/**
 * Forge setup hooks for common initialization.
 */
@Mod.EventBusSubscriber(modid = "tunnelyp2p", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class TunnelyP2pForgeSetup {

    private TunnelyP2pForgeSetup() {}

    @SubscribeEvent
    public static void onCommonSetup(FMLCommonSetupEvent event) {
        // enqueueWork defers init until after the parallel setup phase and runs it on the main
        // thread, not a worker.
        event.enqueueWork(TunnelyP2p::init);
    }

}
