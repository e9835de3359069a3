// Stand-in for Minecraft's Vec3d (intermediary class_243): a position in the world.
package net.minecraft;

public record class_243(double x, double y, double z) {
}
