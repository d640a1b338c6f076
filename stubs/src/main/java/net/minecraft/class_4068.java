// Stand-in for Minecraft 1.20.1's client.gui.Drawable (class_4068): only what Quarovex, its tests and the example use; no game logic. Not shipped.
package net.minecraft;

public interface class_4068 {
    void method_25394(class_332 context, int mouseX, int mouseY, float delta);
}
