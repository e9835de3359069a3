// Stand-in for Minecraft's Window (intermediary class_1041): no window, only the keys held down.
package net.minecraft;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class class_1041 {
    public final Set<Integer> heldKeys = ConcurrentHashMap.newKeySet();
}
