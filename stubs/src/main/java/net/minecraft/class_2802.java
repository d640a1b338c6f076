// Stand-in for Minecraft 1.20.1's world.chunk.ChunkManager (class_2802): only what Quarovex, its tests and the example use; no game logic. Not shipped.
package net.minecraft;

public abstract class class_2802 {
    public abstract boolean method_12123(int x, int z);
}
