// Stand-in for Minecraft 1.20.1's world.gen.chunk.NoiseChunkGenerator (class_3754): only what Quarovex, its tests and the example use; no game logic. Not shipped.
package net.minecraft;

public class class_3754 extends class_2794 {
}
