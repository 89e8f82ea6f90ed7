/* Stand-in for Minecraft 1.20.1 (net.minecraft), which no registry serves: a plain stand-in with only the members the mod calls, in their runtime (SRG) names. */
package net.minecraft.client.gui.screens;

import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** Asks before a link is opened; the answer goes to the callback. */
public class ConfirmLinkScreen extends Screen {
    private final Consumer<Boolean> callback;
    private final String message;
    private final Component noButton;

    /**
     * trusted is ignored here; the game adds a warning for untrusted links.
     */
    public ConfirmLinkScreen(Consumer<Boolean> callback, Component title, String message, Component noButton, boolean trusted) {
        super(title);
        this.callback = callback;
        this.message = message;
        this.noButton = noButton;
    }

    @Override
    protected void m_7856_() {
        m_142416_(Button.m_253074_(Component.m_237113_("Open Link"), button -> callback.accept(true))
                .m_252987_(f_96543_ / 2 - 155, f_96544_ - 40, 150, 20).m_253136_());
        m_142416_(Button.m_253074_(noButton, button -> callback.accept(false))
                .m_252987_(f_96543_ / 2 + 5, f_96544_ - 40, 150, 20).m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 20, 0xFFFFFF);
        graphics.m_280488_(f_96547_, message, 20, 40, 0xFFFFFF);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }
}
