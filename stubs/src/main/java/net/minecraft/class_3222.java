// Stand-in for Minecraft 1.20.1's server.network.ServerPlayerEntity (class_3222): only what Quarovex, its tests and the example use; no game logic. Not shipped.
package net.minecraft;

public class class_3222 extends class_1657 {
    public class_3222(double x, double y, double z) {
        super(x, y, z);
    }
}
