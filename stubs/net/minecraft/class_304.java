// Stand-in for Minecraft's KeyBinding (intermediary class_304): a named mapping bound to a key; every
// press, release and click prints a line such as "[input] key.forward down".
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_304 {
    private static final List<class_304> ALL = new CopyOnWriteArrayList<>();

    private final String name;
    private final class_3675.class_306 defaultKey;
    private class_3675.class_306 field_1655;
    private volatile boolean pressed;

    public class_304(String name, int glfwKey) {
        this.name = name;
        this.defaultKey = class_3675.class_307.field_1668.method_1447(glfwKey);
        this.field_1655 = this.defaultKey;
        ALL.add(this);
    }

    public class_3675.class_306 method_1429() {
        return defaultKey;
    }

    /** Binds the mapping to another key, as the game's controls screen does. */
    public void method_1422(class_3675.class_306 key) {
        this.field_1655 = key;
    }

    public void method_23481(boolean pressed) {
        this.pressed = pressed;
        System.out.println("[input] " + name + (pressed ? " down" : " up"));
    }

    public boolean isPressed() {
        return pressed;
    }

    public static void method_1416(class_3675.class_306 key, boolean pressed) {
        for (class_304 mapping : ALL) {
            if (mapping.field_1655 == key) {
                mapping.method_23481(pressed);
            }
        }
    }

    public static void method_1420(class_3675.class_306 key) {
        for (class_304 mapping : ALL) {
            if (mapping.field_1655 == key) {
                System.out.println("[input] " + mapping.name + " clicked");
            }
        }
    }
}
