// Stand-in for Minecraft 1.20.1's client.util.math.MatrixStack (one entry) (class_4587): only what Quarovex, its tests and the example use; no game logic. Not shipped.
package net.minecraft;

import org.joml.Matrix4f;

public class class_4587 {
    private final class_4665 entry = new class_4665();

    public class_4665 method_23760() {
        return entry;
    }

    /** MatrixStack.Entry. */
    public static final class class_4665 {
        private final Matrix4f positionMatrix = new Matrix4f();

        public Matrix4f method_23761() {
            return positionMatrix;
        }
    }
}
