// Stand-in for Minecraft 1.20.1's world.gen.chunk.ChunkGenerator (class_2794): only what Quarovex, its tests and the example use; no game logic. Not shipped.
package net.minecraft;

public abstract class class_2794 {
}
