// Stand-in for Minecraft 1.20.1's server.world.ChunkHolder (class_3193): only what Quarovex, its tests and the example use; no game logic. Not shipped.
package net.minecraft;

public class class_3193 {
    private final int level;
    private final class_2806 status;

    public class_3193(int level, class_2806 status) {
        this.level = level;
        this.status = status;
    }

    public int method_14005() {
        return level;
    }

    public class_2806 method_23270() {
        return status;
    }

    /** ChunkHolder.Unloaded. */
    public interface class_3724 {
    }
}
