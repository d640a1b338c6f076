// Stand-in for Minecraft 1.20.1's entity.decoration.EndCrystalEntity (class_1511): only what Quarovex, its tests and the example use; no game logic. Not shipped.
package net.minecraft;

public class class_1511 extends class_1297 {
    public class_1511(double x, double y, double z) {
        super(x, y, z, 2.0f, 2.0f);
    }
}
