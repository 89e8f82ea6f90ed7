/* Stand-in for Minecraft Forge 1.20.1 (net.minecraftforge), which no registry serves: a plain stand-in with only what the mod calls. */
package net.minecraftforge.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.eventbus.api.Event;

public class FMLCommonSetupEvent extends Event {
    private final List<Runnable> work = new ArrayList<>();

    /** Work that the loader runs on the main thread once every listener has run. */
    public void enqueueWork(Runnable runnable) {
        // Returns nothing here; Forge gives back a CompletableFuture.
        work.add(runnable);
    }

    public List<Runnable> work() {
        return work;
    }
}
