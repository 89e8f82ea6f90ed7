/* Stand-in for Minecraft 1.20.1 (net.minecraft), which no registry serves: a plain stand-in with only the members the mod calls, in their runtime (SRG) names. */
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget {
    protected final int x;
    protected final int y;
    protected final int width;
    protected final int height;
    private final Component message;
    public boolean f_93623_ = true;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public String label() {
        return message.getString().replaceAll("\u00a7.", "");
    }

    /**
     * Only records itself; the game's render also takes mouse and tick and draws.
     */
    public void render(GuiGraphics graphics) {
        graphics.widget(this);
    }

    /** How the stand-in prints the widget. */
    public abstract String describe();
}
