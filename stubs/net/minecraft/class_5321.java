// Stand-in for Minecraft's RegistryKey (intermediary class_5321): the identifier of a registry entry or registry.
package net.minecraft;

public record class_5321<T>(class_2960 method_29177) {
}
