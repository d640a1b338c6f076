// Stand-in for Minecraft 1.20.1's client.render.RenderLayer (the five block layers, in the game's order) (class_1921): only what Quarovex, its tests and the example use; no game logic. Not shipped.
package net.minecraft;

import java.util.List;

public class class_1921 {
    private static final class_1921 SOLID = new class_1921("solid");
    private static final class_1921 CUTOUT_MIPPED = new class_1921("cutout_mipped");
    private static final class_1921 CUTOUT = new class_1921("cutout");
    private static final class_1921 TRANSLUCENT = new class_1921("translucent");
    private static final class_1921 TRIPWIRE = new class_1921("tripwire");
    private static final List<class_1921> BLOCK_LAYERS = List.of(SOLID, CUTOUT_MIPPED, CUTOUT, TRANSLUCENT, TRIPWIRE);

    private final String name;

    private class_1921(String name) {
        this.name = name;
    }

    public static List<class_1921> method_22720() {
        return BLOCK_LAYERS;
    }

    public static class_1921 method_23583() {
        return TRANSLUCENT;
    }

    @Override
    public String toString() {
        return name;
    }
}
