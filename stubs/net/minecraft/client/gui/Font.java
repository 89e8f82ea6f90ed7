/* Stand-in for Minecraft 1.20.1 (net.minecraft), which no registry serves: a plain stand-in with only the members the mod calls, in their runtime (SRG) names. */
package net.minecraft.client.gui;

public class Font {
    /** Six pixels a character; colour codes take no room. */
    public int m_92895_(String text) {
        // The game measures each glyph's own width.
        return text.replaceAll("\u00a7.", "").length() * 6;
    }
}
