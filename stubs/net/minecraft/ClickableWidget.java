// Stand-in for Minecraft's clickable widget, the base of buttons, text fields and lists: position,
// size, message and active state, kept plainly; drawing one records its label.
package net.minecraft;

public abstract class ClickableWidget implements class_364, class_6379 {
    protected int x;
    protected int y;
    protected int field_22758;
    protected int height;
    protected class_2561 message;
    public boolean field_22763 = true;

    protected ClickableWidget(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.field_22758 = width;
        this.height = height;
        this.message = message;
    }

    public int method_46426() {
        return x;
    }

    public int method_46427() {
        return y;
    }

    public void method_46421(int x) {
        this.x = x;
    }

    public void method_46419(int y) {
        this.y = y;
    }

    public int getWidth() {
        return field_22758;
    }

    public void method_25358(int width) {
        this.field_22758 = width;
    }

    public int method_25364() {
        return height;
    }

    public void method_53533(int height) {
        this.height = height;
    }

    public class_2561 getMessage() {
        return message;
    }

    public void method_25355(class_2561 message) {
        this.message = message;
    }

    @Override
    public boolean method_25405(double mouseX, double mouseY) {
        // Only the active flag and the bounds are checked; Minecraft's widget also requires the
        // widget to be visible.
        return field_22763 && mouseX >= x && mouseY >= y && mouseX < x + field_22758 && mouseY < y + height;
    }

    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        context.strings.add(message.getString());
    }
}
