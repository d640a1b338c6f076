// Stand-in for Minecraft 1.20.1's client.render.VertexFormats (the block format) (class_290): only what Quarovex, its tests and the example use; no game logic. Not shipped.
package net.minecraft;

import org.lwjgl.opengl.GL11;

public final class class_290 {
    private class_290() {
    }

    /** POSITION_COLOR_TEXTURE_LIGHT_NORMAL: Position, Color, UV0, UV2, Normal (+1 padding byte), 32 bytes. */
    public static final class_293 field_1590 = new class_293(
            new class_293.Element(3, GL11.GL_FLOAT, false, false, 12),
            new class_293.Element(4, GL11.GL_UNSIGNED_BYTE, true, false, 4),
            new class_293.Element(2, GL11.GL_FLOAT, false, false, 8),
            new class_293.Element(2, GL11.GL_SHORT, false, true, 4),
            new class_293.Element(3, GL11.GL_BYTE, true, false, 4));
}
