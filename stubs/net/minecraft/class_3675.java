// Stand-in for Minecraft's InputUtil (intermediary class_3675): keys made from GLFW codes, and whether
// the window holds a key down.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class class_3675 {
    private class_3675() {
    }

    public static boolean method_15987(class_1041 window, int glfwKey) {
        return window.heldKeys.contains(glfwKey);
    }

    /** A key; one instance per code, so keys compare by identity. */
    public static final class class_306 {
        private final int code;

        private class_306(int code) {
            this.code = code;
        }

        public int method_1444() {
            return code;
        }
    }

    public enum class_307 {
        field_1668;

        private final Map<Integer, class_306> keys = new ConcurrentHashMap<>();

        public class_306 method_1447(int code) {
            return keys.computeIfAbsent(code, class_306::new);
        }
    }
}
