/* Stand-in for the launcher Forge starts the game with (ModLauncher and its Mixin service), which no registry serves: what the real Mixin library needs to transform the game's and the mod's classes. */
package net.minecraftforge.fml.loading.mixin;

import org.spongepowered.asm.service.IMixinServiceBootstrap;

public class StandInMixinServiceBootstrap implements IMixinServiceBootstrap {
    @Override
    public String getName() {
        return "StandInLauncher";
    }

    @Override
    public String getServiceClassName() {
        return StandInMixinService.class.getName();
    }

    @Override
    public void bootstrap() {
    }
}
