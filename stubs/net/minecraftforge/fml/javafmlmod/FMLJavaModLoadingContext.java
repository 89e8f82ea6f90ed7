/* Stand-in for Minecraft Forge 1.20.1 (net.minecraftforge), which no registry serves: a plain stand-in with only what the mod calls. */
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.eventbus.api.IEventBus;

public class FMLJavaModLoadingContext {
    private static FMLJavaModLoadingContext current;
    private final IEventBus modEventBus;

    public FMLJavaModLoadingContext(IEventBus modEventBus) {
        this.modEventBus = modEventBus;
        current = this;
    }

    /** The context of the mod being loaded. */
    public static FMLJavaModLoadingContext get() {
        // The last one built here; Forge tracks one per loading mod.
        return current;
    }

    public IEventBus getModEventBus() {
        return modEventBus;
    }
}
