// Stand-in for Minecraft 1.20.1's entity.boss.dragon.EnderDragonEntity (class_1510): only what Quarovex, its tests and the example use; no game logic. Not shipped.
package net.minecraft;

public class class_1510 extends class_1309 {
    public class_1510(double x, double y, double z) {
        super(x, y, z, 16.0f, 8.0f);
    }
}
