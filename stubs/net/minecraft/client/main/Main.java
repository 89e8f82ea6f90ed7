/* Stand-in for Minecraft 1.20.1 (net.minecraft), which no registry serves: the stand-in game that plays the host's part for the mod, and no more. */
package net.minecraft.client.main;

import java.io.InputStream;
import java.io.PrintStream;
import java.util.Arrays;

import net.minecraftforge.fml.loading.mixin.MixinLaunch;

/**
 * The game's entry point: starts Mixin, then runs the game (a client, or a dedicated server with
 * --server [--port N]) from a class loader that passes its classes through the transformer.
 */
public class Main {
    public static void main(String[] args) throws Exception {
        boolean dedicated = Arrays.asList(args).contains("--server");
        ClassLoader gameLoader = MixinLaunch.start(!dedicated);
        Thread.currentThread().setContextClassLoader(gameLoader);
        Class.forName("net.minecraft.client.main.Game", true, gameLoader)
                .getMethod("run", String[].class, InputStream.class, PrintStream.class)
                .invoke(null, args, System.in, System.out);
        System.exit(0);
    }
}
