// Stand-in for Minecraft 1.20.1's client.render.WorldRenderer (reload does nothing; the game would rebuild every chunk) (class_761): only what Quarovex, its tests and the example use; no game logic. Not shipped.
package net.minecraft;

public class class_761 {
    public void method_3279() {
    }

    /** WorldRenderer.ChunkInfo. */
    public static class class_762 {
        public final class_846.class_851 field_4124;

        public class_762(class_846.class_851 chunk) {
            this.field_4124 = chunk;
        }
    }
}
