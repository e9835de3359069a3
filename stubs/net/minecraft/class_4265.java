// Stand-in for Minecraft's ElementListWidget (intermediary class_4265): entries laid out from the
// list's top, one item height apart, in a row of the row width centred in the list. A click goes to
// the entry under the point and on to that entry's children.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class class_4265<E extends class_4265.class_4266<E>> extends ClickableWidget {
    private final List<E> entries = new ArrayList<>();
    private final int itemHeight;
    private E selected;
    private class_364 focused;

    public class_4265(class_310 client, int width, int height, int y, int itemHeight) {
        super(0, y, width, height, class_2561.method_43470(""));
        this.itemHeight = itemHeight;
    }

    protected int method_25321(E entry) {
        entries.add(entry);
        return entries.size() - 1;
    }

    protected void method_73373(Collection<E> toRemove) {
        entries.removeAll(toRemove);
    }

    protected boolean method_25330(E entry) {
        return entries.remove(entry);
    }

    public List<E> method_25396() {
        return entries;
    }

    public class_364 method_25336() {
        return focused;
    }

    public void method_25395(class_364 focused) {
        this.focused = focused;
    }

    public void method_25313(E entry) {
        this.selected = entry;
    }

    public E method_25334() {
        return selected;
    }

    public int method_25322() {
        return 220;
    }

    protected int method_65507() {
        return method_55442();
    }

    public int method_55442() {
        return x + field_22758;
    }

    private void layout() {
        int rowLeft = x + field_22758 / 2 - method_25322() / 2;
        for (int i = 0; i < entries.size(); i++) {
            E entry = entries.get(i);
            entry.x = rowLeft;
            // No scroll offset in this stub: every entry is placed from the list's top, even below
            // its bottom, where Minecraft's list scrolls and draws only the rows in view.
            entry.y = y + 4 + i * itemHeight;
            entry.width = method_25322();
            entry.height = itemHeight - 4;
        }
    }

    public E method_25308(double mouseX, double mouseY) {
        layout();
        for (E entry : entries) {
            if (mouseX >= entry.x && mouseX < entry.x + entry.width && mouseY >= entry.y && mouseY < entry.y + itemHeight) {
                return entry;
            }
        }
        return null;
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        if (!method_25405(click.comp_4798(), click.comp_4799())) {
            return false;
        }
        E entry = method_25308(click.comp_4798(), click.comp_4799());
        if (entry != null && entry.method_25402(click, doubled)) {
            method_25395(entry);
            return true;
        }
        return false;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        layout();
        for (E entry : new ArrayList<>(entries)) {
            boolean hovered = mouseX >= entry.x && mouseX < entry.x + entry.width && mouseY >= entry.y && mouseY < entry.y + entry.height;
            entry.method_25343(context, mouseX, mouseY, hovered, delta);
        }
    }

    public abstract static class class_4266<E extends class_4266<E>> implements class_364 {
        int x;
        int y;
        int width;
        int height;

        public abstract void method_25343(class_332 context, int mouseX, int mouseY, boolean hovered, float delta);

        public abstract List<? extends class_6379> method_37025();

        public abstract List<? extends class_364> method_25396();

        public int method_73380() {
            return x;
        }

        public int method_73382() {
            return y;
        }

        public int method_73387() {
            return width;
        }

        public int method_73389() {
            return x + width;
        }

        @Override
        public boolean method_25402(class_11909 click, boolean doubled) {
            for (class_364 child : method_25396()) {
                if (child.method_25402(click, doubled)) {
                    return true;
                }
            }
            return false;
        }
    }
}
