// Stand-in for Minecraft 1.20.1's client.render.VertexConsumerProvider (class_4597): only what Quarovex, its tests and the example use; no game logic. Not shipped.
package net.minecraft;

public interface class_4597 {
}
