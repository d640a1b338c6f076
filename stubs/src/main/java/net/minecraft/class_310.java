// Stand-in for Minecraft 1.20.1's client.MinecraftClient (the parts the host builds: framebuffer, HUD, renderers, atlas) (class_310): only what Quarovex, its tests and the example use; no game logic. Not shipped.
package net.minecraft;

public class class_310 {
    public static final boolean field_1703 = false;
    private static class_310 instance;

    public class_638 field_1687;
    public class_746 field_1724;
    public class_437 field_1755;
    public final class_329 field_1705 = new class_329();
    public final class_761 field_1769 = new class_761();
    public final class_757 field_1773 = new class_757();
    private final class_276 framebuffer;
    private final class_1092 bakedModelManager = new class_1092();

    /** Needs a current GL context: the framebuffer and the atlas are real GL objects. */
    public class_310(int width, int height) {
        this.framebuffer = new class_276(width, height, true);
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }

    public class_276 method_1522() {
        return framebuffer;
    }

    public class_1092 method_1554() {
        return bakedModelManager;
    }

    public class_1297 method_1560() {
        return field_1724;
    }

    public void method_1507(class_437 screen) {
        field_1755 = screen;
        if (screen != null) {
            // Passes half the framebuffer size; the game passes the window's scaled size.
            screen.method_25423(this, framebuffer.field_1482 / 2, framebuffer.field_1481 / 2);
        }
    }
}
