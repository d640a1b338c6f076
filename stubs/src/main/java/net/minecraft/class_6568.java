// Stand-in for Minecraft 1.20.1's world.gen.chunk.ChunkNoiseSampler (class_6568): only what Quarovex, its tests and the example use; no game logic. Not shipped.
package net.minecraft;

public class class_6568 {
}
