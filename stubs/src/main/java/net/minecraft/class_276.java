// Stand-in for Minecraft 1.20.1's client.gl.Framebuffer: a real FBO with colour and depth textures (class_276): only what Quarovex, its tests and the example use; no game logic. Not shipped.
package net.minecraft;

import com.mojang.blaze3d.platform.GlStateManager;

import java.nio.ByteBuffer;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

public class class_276 {
    public int field_1476;
    public final boolean field_1478;
    public int field_1482;
    public int field_1481;

    public class_276(int width, int height, boolean useDepth) {
        this.field_1482 = width;
        this.field_1481 = height;
        this.field_1478 = useDepth;
        int colorAttachment = texture(GL11.GL_RGBA8, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE);
        this.field_1476 = GlStateManager.glGenFramebuffers();
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, field_1476);
        GlStateManager._glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, colorAttachment, 0);
        if (useDepth) {
            int depthAttachment = texture(GL11.GL_DEPTH_COMPONENT, GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT);
            GlStateManager._glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL11.GL_TEXTURE_2D, depthAttachment, 0);
        }
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
    }

    private int texture(int internalFormat, int format, int type) {
        int id = GlStateManager._genTexture();
        GlStateManager._bindTexture(id);
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, internalFormat, field_1482, field_1481, 0, format, type, (ByteBuffer) null);
        GlStateManager._bindTexture(0);
        return id;
    }

    /**
     * Binds directly on whatever thread calls it, whereas Minecraft queues the bind through
     * recordRenderCall when called off the render thread.
     */
    public void method_1235(boolean setViewport) {
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, field_1476);
        if (setViewport) {
            GlStateManager._viewport(0, 0, field_1482, field_1481);
        }
    }
}
