// Stand-in for Minecraft's Selectable (intermediary class_6379): a widget that narration can select.
package net.minecraft;

public interface class_6379 {
}
