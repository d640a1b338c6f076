// Stand-in for Minecraft 1.20.1's entity.player.PlayerEntity (class_1657): only what Quarovex, its tests and the example use; no game logic. Not shipped.
package net.minecraft;

public abstract class class_1657 extends class_1309 {
    protected class_1657(double x, double y, double z) {
        super(x, y, z, 0.6f, 1.8f);
    }
}
