// Stand-in for Minecraft 1.20.1's entity.ItemEntity (class_1542): only what Quarovex, its tests and the example use; no game logic. Not shipped.
package net.minecraft;

public class class_1542 extends class_1297 {
    private final class_1799 stack;

    public class_1542(double x, double y, double z, class_1799 stack) {
        super(x, y, z, 0.25f, 0.25f);
        this.stack = stack;
    }

    public class_1799 method_6983() {
        return stack;
    }
}
