/*
 * Registers the mod's event bus with Architectury under the "tunnelyp2p" id when Forge constructs
 * the mod, then runs client-only setup.
 */
package org.braretec.tunnelyP2p.forge;

import dev.architectury.platform.forge.EventBuses;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.braretec.tunnelyP2p.forge.client.TunnelyP2pForgeClient;

/**
 * Forge entry point for TunnelyP2P.
 */
@Mod(value = "tunnelyp2p")
public final class TunnelyP2pForge {

    public TunnelyP2pForge() {
        EventBuses.registerModEventBus("tunnelyp2p", FMLJavaModLoadingContext.get().getModEventBus());
        // The outer lambda is only invoked on the client, so a dedicated server never resolves
        // TunnelyP2pForgeClient.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> TunnelyP2pForgeClient::init);
    }
}
