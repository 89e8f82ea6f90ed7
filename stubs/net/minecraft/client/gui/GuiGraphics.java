/* Stand-in for Minecraft 1.20.1 (net.minecraft), which no registry serves: a plain stand-in with only the members the mod calls, in their runtime (SRG) names. */
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

/**
 * Records the text it is asked to draw (cut to the scissor band when one is set) and the widgets,
 * so that a screen can be printed.
 */
public class GuiGraphics {
    private record Text(int x, int y, String text) {}

    private final List<Text> texts = new ArrayList<>();
    private final List<AbstractWidget> widgets = new ArrayList<>();
    private int scissorTop = Integer.MIN_VALUE;
    private int scissorBottom = Integer.MAX_VALUE;

    private void draw(String text, int x, int y) {
        if (y >= scissorTop && y < scissorBottom) texts.add(new Text(x, y, text));
    }

    public void m_280137_(Font font, String text, int x, int y, int color) {
        draw(text, x - font.m_92895_(text) / 2, y);
    }

    public void m_280653_(Font font, Component text, int x, int y, int color) {
        m_280137_(font, text.getString(), x, y, color);
    }

    public void m_280488_(Font font, String text, int x, int y, int color) {
        draw(text, x, y);
    }

    public void m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        draw(text, x, y);
    }

    /**
     * Draws nothing here; the game fills the rectangle.
     */
    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
    }

    public void m_280588_(int x1, int y1, int x2, int y2) {
        // Only rows count here, and nesting is not kept; the game clips to the rectangle and
        // stacks scissors.
        scissorTop = y1;
        scissorBottom = y2;
    }

    public void m_280618_() {
        scissorTop = Integer.MIN_VALUE;
        scissorBottom = Integer.MAX_VALUE;
    }

    public void widget(AbstractWidget widget) {
        widgets.add(widget);
    }

    /** The drawn text top to bottom (one row a height, left to right), then the widgets. */
    public String describe() {
        Map<Integer, List<Text>> rows = new TreeMap<>();
        texts.forEach(t -> rows.computeIfAbsent(t.y(), y -> new ArrayList<>()).add(t));
        StringBuilder sb = new StringBuilder();
        for (List<Text> row : rows.values()) {
            row.sort(Comparator.comparingInt(Text::x));
            List<String> parts = new ArrayList<>();
            row.forEach(t -> parts.add(t.text().replaceAll("\u00a7.", "")));
            sb.append("  ").append(String.join("  ", parts).replace("\n", "\n  ")).append('\n');
        }
        List<String> labels = new ArrayList<>();
        widgets.forEach(w -> labels.add(w.describe()));
        sb.append("  widgets: ").append(String.join(" ", labels));
        return sb.toString();
    }
}
