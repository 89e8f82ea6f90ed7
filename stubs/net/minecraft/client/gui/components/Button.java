/* Stand-in for Minecraft 1.20.1 (net.minecraft), which no registry serves: a plain stand-in with only the members the mod calls, in their runtime (SRG) names. */
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public class Button extends AbstractWidget {
    @FunctionalInterface
    public interface OnPress {
        void m_93750_(Button button);
    }

    private final OnPress onPress;

    private Button(int x, int y, int width, int height, Component message, OnPress onPress) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    public static Builder m_253074_(Component message, OnPress onPress) {
        return new Builder(message, onPress);
    }

    /** A click: nothing happens while the button is inactive. */
    public void m_5691_() {
        // The game checks f_93623_ on the mouse click instead; its m_5691_ calls back regardless.
        if (f_93623_) onPress.m_93750_(this);
    }

    @Override
    public String describe() {
        return "[" + label() + (f_93623_ ? "" : " (disabled)") + "]";
    }

    public static class Builder {
        private final Component message;
        private final OnPress onPress;
        private int x;
        private int y;
        private int width = 150;
        private int height = 20;

        private Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public Builder m_252987_(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        public Button m_253136_() {
            return new Button(x, y, width, height, message, onPress);
        }
    }
}
