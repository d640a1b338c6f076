// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.platform.GlStateManager: the calls Quarovex makes,
// forwarded to real OpenGL through LWJGL (the game's own state caching is left out). Not shipped.
package com.mojang.blaze3d.platform;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL30;

/**
 * No method here checks the calling thread, unlike the game's GlStateManager, whose methods assert
 * that they run on the render thread.
 */
public final class GlStateManager {
    private GlStateManager() {
    }

    public static int _glGenBuffers() {
        return GL15.glGenBuffers();
    }

    public static void _glBindBuffer(int target, int buffer) {
        GL15.glBindBuffer(target, buffer);
    }

    public static void _glBufferData(int target, long size, int usage) {
        GL15.glBufferData(target, size, usage);
    }

    public static void _glDeleteBuffers(int buffer) {
        GL15.glDeleteBuffers(buffer);
    }

    public static int _glGenVertexArrays() {
        return GL30.glGenVertexArrays();
    }

    public static void _glBindVertexArray(int array) {
        GL30.glBindVertexArray(array);
    }

    public static void _glDeleteVertexArrays(int array) {
        GL30.glDeleteVertexArrays(array);
    }

    public static int glGenFramebuffers() {
        return GL30.glGenFramebuffers();
    }

    public static void _glBindFramebuffer(int target, int framebuffer) {
        GL30.glBindFramebuffer(target, framebuffer);
    }

    public static void _glFramebufferTexture2D(int target, int attachment, int textureTarget, int texture, int level) {
        GL30.glFramebufferTexture2D(target, attachment, textureTarget, texture, level);
    }

    public static void _glDeleteFramebuffers(int framebuffer) {
        GL30.glDeleteFramebuffers(framebuffer);
    }

    public static int _genTexture() {
        return GL11.glGenTextures();
    }

    public static void _bindTexture(int texture) {
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
    }

    public static void _deleteTexture(int texture) {
        GL11.glDeleteTextures(texture);
    }

    public static void _texParameter(int target, int name, int value) {
        GL11.glTexParameteri(target, name, value);
    }

    public static void _viewport(int x, int y, int width, int height) {
        GL11.glViewport(x, y, width, height);
    }

    public static void _clearDepth(double depth) {
        GL11.glClearDepth(depth);
    }

    public static void _clear(int mask, boolean checkError) {
        GL11.glClear(mask);
        if (checkError) {
            GL11.glGetError();
        }
    }
}
