// Stand-in for Minecraft 1.20.1's util.math.ChunkSectionPos (its pure helpers) (class_4076): only what Quarovex, its tests and the example use; no game logic. Not shipped.
package net.minecraft;

public class class_4076 {
    public static int method_18675(int coord) {
        return coord >> 4;
    }

    public static int method_32204(double coord) {
        return method_18675((int) Math.floor(coord));
    }

    public static long method_18685(int x, int y, int z) {
        return ((long) x & 0x3FFFFFL) << 42 | ((long) y & 0xFFFFFL) | ((long) z & 0x3FFFFFL) << 20;
    }
}
