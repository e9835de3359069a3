// Stand-in for Minecraft's DrawContext (intermediary class_332): draws nothing, records every string drawn, in order.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public final class class_332 {
    public final List<String> strings = new ArrayList<>();

    /**
     * Empty in this stub; Minecraft's fill paints the rectangle in the colour.
     */
    public void method_25294(int x1, int y1, int x2, int y2, int color) {
    }

    public void method_25300(TextRenderer renderer, String text, int centerX, int y, int color) {
        strings.add(text);
    }

    public void method_51439(TextRenderer renderer, class_2561 text, int x, int y, int color, boolean shadow) {
        strings.add(text.getString());
    }

    public void method_51433(TextRenderer renderer, String text, int x, int y, int color, boolean shadow) {
        strings.add(text);
    }
}
