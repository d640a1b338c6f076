// Stand-in for Minecraft 1.20.1's server.PlayerManager (class_3324): only what Quarovex, its tests and the example use; no game logic. Not shipped.
package net.minecraft;

public class class_3324 {
    private final int viewDistance;

    public class_3324(int viewDistance) {
        this.viewDistance = viewDistance;
    }

    public int method_14568() {
        return viewDistance;
    }
}
