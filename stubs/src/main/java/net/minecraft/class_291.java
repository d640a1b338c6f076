// Stand-in for Minecraft 1.20.1's client.gl.VertexBuffer (the game's own upload path is not rebuilt) (class_291): only what Quarovex, its tests and the example use; no game logic. Not shipped.
package net.minecraft;

public class class_291 {
    public void method_1352(class_287.class_7433 buffer) {
        buffer.method_43585();
    }
}
