// Stand-in for Minecraft 1.20.1's client.render.GameRenderer (class_757): only what Quarovex, its tests and the example use; no game logic. Not shipped.
package net.minecraft;

public class class_757 {
    private final class_4184 camera = new class_4184();

    public class_4184 method_19418() {
        return camera;
    }
}
