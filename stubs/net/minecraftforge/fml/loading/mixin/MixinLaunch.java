/* Stand-in for the launcher Forge starts the game with (ModLauncher and its Mixin service), which no registry serves: what the real Mixin library needs to transform the game's and the mod's classes. */
package net.minecraftforge.fml.loading.mixin;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Enumeration;
import java.util.jar.Manifest;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

/**
 * Starts Mixin as a launcher does: bootstrap, the side, every configuration that a MixinConfigs
 * manifest attribute on the class path names, then the DEFAULT phase.
 */
public final class MixinLaunch {
    private MixinLaunch() {
    }

    public static ClassLoader start(boolean client) throws Exception {
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(client ? MixinEnvironment.Side.CLIENT : MixinEnvironment.Side.SERVER);
        ClassLoader parent = MixinLaunch.class.getClassLoader();
        Enumeration<URL> manifests = parent.getResources("META-INF/MANIFEST.MF");
        while (manifests.hasMoreElements()) {
            try (InputStream in = manifests.nextElement().openStream()) {
                String configs = new Manifest(in).getMainAttributes().getValue("MixinConfigs");
                if (configs == null) continue;
                for (String config : configs.split(",")) {
                    Mixins.addConfiguration(config.trim());
                }
            }
        }
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        TransformingClassLoader loader = new TransformingClassLoader(parent, StandInMixinService.transformerFactory().createTransformer());
        StandInMixinService.setGameLoader(loader);
        return loader;
    }
}
