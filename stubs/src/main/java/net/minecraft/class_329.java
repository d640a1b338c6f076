// Stand-in for Minecraft 1.20.1's client.gui.hud.InGameHud (class_329): only what Quarovex, its tests and the example use; no game logic. Not shipped.
package net.minecraft;

public class class_329 {
    private final class_338 chatHud = new class_338();

    public class_338 method_1743() {
        return chatHud;
    }
}
