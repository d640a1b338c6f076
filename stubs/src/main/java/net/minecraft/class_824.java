// Stand-in for Minecraft 1.20.1's client.render.block.entity.BlockEntityRenderDispatcher (class_824): only what Quarovex, its tests and the example use; no game logic. Not shipped.
package net.minecraft;

public class class_824 {
}
