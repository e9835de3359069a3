// Stand-in for Minecraft's TextFieldWidget (intermediary class_342): holds typed text up to its max
// length and tells its changed listener; a click on it focuses it.
package net.minecraft;

import java.util.function.Consumer;

public class class_342 extends ClickableWidget {
    private String text = "";
    private int maxLength = 32;
    private class_2561 placeholder = class_2561.method_43470("");
    private Consumer<String> changedListener = s -> { };

    public class_342(TextRenderer renderer, int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
    }

    public void method_1852(String text) {
        // No text predicate is asked here; Minecraft's setText keeps the old text when its
        // predicate rejects the new one.
        String next = text.length() > maxLength ? text.substring(0, maxLength) : text;
        if (!next.equals(this.text)) {
            this.text = next;
            changedListener.accept(next);
        }
    }

    public String method_1882() {
        return text;
    }

    public void method_1880(int maxLength) {
        this.maxLength = maxLength;
        if (text.length() > maxLength) {
            method_1852(text);
        }
    }

    public void method_47404(class_2561 placeholder) {
        this.placeholder = placeholder;
    }

    public void method_1863(Consumer<String> listener) {
        this.changedListener = listener;
    }

    public void type(String typed) {
        method_1852(text + typed);
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        return method_25405(click.comp_4798(), click.comp_4799());
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        context.strings.add(text.isEmpty() ? placeholder.getString() : text);
    }
}
