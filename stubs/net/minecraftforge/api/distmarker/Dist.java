/* Stand-in for Minecraft Forge 1.20.1 (net.minecraftforge), which no registry serves: a plain stand-in with only what the mod calls. */
package net.minecraftforge.api.distmarker;

public enum Dist { CLIENT, DEDICATED_SERVER }
