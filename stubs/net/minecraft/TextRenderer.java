// Stand-in for Minecraft's text renderer (field_22793 of a screen): 6 pixels a character, 9 a line.
package net.minecraft;

public final class TextRenderer {
    public final int field_2000 = 9;

    public int method_1727(String text) {
        return 6 * text.length();
    }

    public int method_27525(class_2561 text) {
        return method_1727(text.getString());
    }

    public String method_27523(String text, int width) {
        return text.substring(0, Math.max(0, Math.min(text.length(), width / 6)));
    }
}
