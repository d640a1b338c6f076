// Stand-in for Minecraft 1.20.1's client.render.chunk.BlockBufferBuilderStorage (class_750): only what Quarovex, its tests and the example use; no game logic. Not shipped.
package net.minecraft;

public class class_750 {
}
