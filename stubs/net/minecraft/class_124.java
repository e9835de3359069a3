// Stand-in for Minecraft's chat formatting colours (intermediary class_124): only the colours the mod names.
package net.minecraft;

public enum class_124 {
    field_1054,
    field_1060,
    field_1061,
    field_1063,
    field_1064,
    field_1065
}
