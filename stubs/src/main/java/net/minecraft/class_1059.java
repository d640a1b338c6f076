// Stand-in for Minecraft 1.20.1's client.texture.SpriteAtlasTexture: a real 16x16 white RGBA texture (class_1059): only what Quarovex, its tests and the example use; no game logic. Not shipped.
package net.minecraft;

import com.mojang.blaze3d.platform.GlStateManager;

import java.nio.ByteBuffer;

import org.lwjgl.opengl.GL11;
import org.lwjgl.system.MemoryUtil;

public class class_1059 extends class_1044 {
    public static final class_2960 field_5275 = new class_2960("textures/atlas/blocks.png");

    public class_1059() {
        GlStateManager._bindTexture(method_4624());
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        ByteBuffer white = MemoryUtil.memAlloc(16 * 16 * 4);
        while (white.hasRemaining()) {
            white.put((byte) 0xFF);
        }
        white.flip();
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, 16, 16, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, white);
        MemoryUtil.memFree(white);
        GlStateManager._bindTexture(0);
    }
}
