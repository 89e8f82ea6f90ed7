/* Stand-in for Minecraft 1.20.1 (net.minecraft), which no registry serves: a plain stand-in with only the members the mod calls, in their runtime (SRG) names. */
package net.minecraft.network.chat;

public class MutableComponent implements Component {
    private final String text;
    private Style style = Style.f_131099_;

    MutableComponent(String text) {
        this.text = text;
    }

    public MutableComponent m_6270_(Style style) {
        this.style = style;
        return this;
    }

    @Override
    public String getString() {
        return text;
    }

    @Override
    public Style getStyle() {
        return style;
    }

    /** The text without colour codes, and a click's value beside it, as the stand-in prints chat. */
    @Override
    public String toString() {
        String plain = text.replaceAll("\u00a7.", "");
        ClickEvent click = style.getClickEvent();
        return click == null ? plain : plain + "  [click: " + click.getValue() + "]";
    }
}
