// Stand-in for Minecraft 1.20.1's entity.mob.GuardianEntity (class_1577): only what Quarovex, its tests and the example use; no game logic. Not shipped.
package net.minecraft;

public class class_1577 extends class_1309 {
    public class_1577(double x, double y, double z) {
        super(x, y, z, 0.85f, 0.85f);
    }
}
