/* Stand-in for Minecraft 1.20.1 (net.minecraft), which no registry serves: a plain stand-in with only the members the mod calls, in their runtime (SRG) names. */
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private String value = "";
    private int maxLength = 32;
    private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public void m_94199_(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) value = value.substring(0, maxLength);
    }

    /**
     * Focus is ignored here; the game sets it and shows the cursor.
     */
    public void m_93692_(boolean focused) {
    }

    /** Like typing: text past the maximum length is cut off. */
    public void m_94144_(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
    }

    public String m_94155_() {
        return value;
    }

    public void m_257771_(Component hint) {
        this.hint = hint;
    }

    public boolean matches(String field) {
        return label().equals(field) || (hint != null && hint.getString().equals(field));
    }

    public void m_94120_() {
    }

    @Override
    public String describe() {
        String shown = value.isEmpty() && hint != null ? "(" + hint.getString() + ")" : value;
        return "[" + label() + ": " + shown + "]";
    }
}
