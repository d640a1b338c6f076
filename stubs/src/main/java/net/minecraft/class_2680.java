// Stand-in for Minecraft 1.20.1's block.BlockState (light level and whether it is a full opaque cube) (class_2680): only what Quarovex, its tests and the example use; no game logic. Not shipped.
package net.minecraft;

public class class_2680 {
    private final int luminance;
    private final boolean opaqueFullCube;

    class_2680(int luminance, boolean opaqueFullCube) {
        this.luminance = luminance;
        this.opaqueFullCube = opaqueFullCube;
    }

    public int method_26213() {
        return luminance;
    }

    public boolean method_26216(class_1922 world, class_2338 pos) {
        return opaqueFullCube;
    }
}
