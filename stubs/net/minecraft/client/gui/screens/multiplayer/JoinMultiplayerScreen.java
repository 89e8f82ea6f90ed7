/* Stand-in for Minecraft 1.20.1 (net.minecraft), which no registry serves: a plain stand-in with only the members the mod calls, in their runtime (SRG) names. */
package net.minecraft.client.gui.screens.multiplayer;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class JoinMultiplayerScreen extends Screen {
    private final Screen parent;

    public JoinMultiplayerScreen(Screen parent) {
        super(Component.m_237113_("Play Multiplayer"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        // Only Back here; the game also lists servers.
        m_142416_(Button.m_253074_(Component.m_237113_("Back"), button -> f_96541_.m_91152_(parent))
                .m_252987_(f_96543_ / 2 - 75, f_96544_ - 30, 150, 20).m_253136_());
    }
}
