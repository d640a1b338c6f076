// Stand-in for Minecraft 1.20.1's client.gui.DrawContext (draws nothing: the stand-in has no renderer for text) (class_332): only what Quarovex, its tests and the example use; no game logic. Not shipped.
package net.minecraft;

public class class_332 {
    public void method_27534(class_327 textRenderer, class_2561 text, int centerX, int y, int color) {
    }
}
