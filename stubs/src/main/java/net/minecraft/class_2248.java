// Stand-in for Minecraft 1.20.1's block.Block (its default state only) (class_2248): only what Quarovex, its tests and the example use; no game logic. Not shipped.
package net.minecraft;

public class class_2248 {
    private final class_2680 defaultState;

    public class_2248(int luminance, boolean opaqueFullCube) {
        this.defaultState = new class_2680(luminance, opaqueFullCube);
    }

    public class_2680 method_9564() {
        return defaultState;
    }
}
