// Stand-in for Minecraft's Entity (intermediary class_1297): a type at a block position, nothing simulated.
package net.minecraft;

public class class_1297 {
    public final class_1299<?> type;
    public final class_2338 pos;

    public class_1297(class_1299<?> type, class_2338 pos) {
        this.type = type;
        this.pos = pos;
    }
}
