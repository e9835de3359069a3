// Stand-in for Minecraft's Screen (intermediary class_437): its children are drawn and clicked in
// the order they were added; the client gives it its size and calls its init.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_437 implements class_364 {
    public final class_2561 title;
    public int field_22789;
    public int field_22790;
    public final TextRenderer field_22793 = new TextRenderer();
    private final List<class_364> children = new ArrayList<>();
    private class_364 focused;

    protected class_437(class_2561 title) {
        this.title = title;
    }

    final void init(int width, int height) {
        this.field_22789 = width;
        this.field_22790 = height;
        this.children.clear();
        this.focused = null;
        method_25426();
    }

    protected void method_25426() {
    }

    protected <T extends class_364> T method_37063(T child) {
        children.add(child);
        return child;
    }

    protected void method_48265(class_364 element) {
        this.focused = element;
    }

    public List<class_364> children() {
        return children;
    }

    public class_364 focused() {
        return focused;
    }

    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        for (class_364 child : children) {
            if (child instanceof ClickableWidget widget) {
                widget.method_25394(context, mouseX, mouseY, delta);
            }
        }
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        for (class_364 child : new ArrayList<>(children)) {
            if (child.method_25402(click, doubled)) {
                // Unlike Minecraft's Screen, a left click here does not also start dragging.
                this.focused = child;
                return true;
            }
        }
        return false;
    }

    public void method_25419() {
        class_310.method_1551().method_1507(null);
    }
}
