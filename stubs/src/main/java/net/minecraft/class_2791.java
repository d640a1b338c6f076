// Stand-in for Minecraft 1.20.1's world.chunk.Chunk (class_2791): only what Quarovex, its tests and the example use; no game logic. Not shipped.
package net.minecraft;

public class class_2791 {
}
