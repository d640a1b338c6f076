// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.systems.RenderSystem: the render thread (the thread that
// made the GL context current), the queue of deferred render calls, the shader state that Quarovex reads and
// the sequential quad index buffer, all on real OpenGL through LWJGL. No game logic. Not shipped.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.platform.GlStateManager;

import java.nio.IntBuffer;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Supplier;

import net.minecraft.class_293;
import net.minecraft.class_5944;
import net.minecraft.class_6854;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.system.MemoryUtil;

public final class RenderSystem {
    private RenderSystem() {
    }

    private static Thread renderThread;
    private static final Queue<RenderCall> RECORDING_QUEUE = new ConcurrentLinkedQueue<>();
    private static final Matrix4f PROJECTION_MATRIX = new Matrix4f();
    private static Supplier<class_5944> shader = () -> null;
    private static final float[] SHADER_COLOR = {1.0f, 1.0f, 1.0f, 1.0f};
    private static final float[] SHADER_FOG_COLOR = {0.0f, 0.0f, 0.0f, 0.0f};
    private static final class_5590 SEQUENTIAL_QUADS = new class_5590();

    /** Called by the host on the thread that made the GL context current. */
    public static void initRenderThread() {
        renderThread = Thread.currentThread();
    }

    public static boolean isOnRenderThread() {
        return Thread.currentThread() == renderThread;
    }

    public static void assertOnRenderThread() {
        if (!isOnRenderThread()) {
            throw new IllegalStateException("Rendersystem called from wrong thread");
        }
    }

    public static void recordRenderCall(RenderCall call) {
        RECORDING_QUEUE.add(call);
    }

    /** Runs the recorded calls; the host calls it on the render thread once a frame. */
    public static void replayQueue() {
        RenderCall call;
        while ((call = RECORDING_QUEUE.poll()) != null) {
            call.execute();
        }
    }

    public static void bindTexture(int texture) {
        GlStateManager._bindTexture(texture);
    }

    public static void activeTexture(int texture) {
        GL13.glActiveTexture(texture);
    }

    public static void enableDepthTest() {
        GL11.glEnable(GL11.GL_DEPTH_TEST);
    }

    public static void disableDepthTest() {
        GL11.glDisable(GL11.GL_DEPTH_TEST);
    }

    public static void depthFunc(int func) {
        GL11.glDepthFunc(func);
    }

    public static void depthMask(boolean mask) {
        GL11.glDepthMask(mask);
    }

    public static void disableBlend() {
        GL11.glDisable(GL11.GL_BLEND);
    }

    public static void enableCull() {
        GL11.glEnable(GL11.GL_CULL_FACE);
    }

    public static void disableCull() {
        GL11.glDisable(GL11.GL_CULL_FACE);
    }

    public static Matrix4f getProjectionMatrix() {
        return PROJECTION_MATRIX;
    }

    public static void setProjectionMatrix(Matrix4f matrix) {
        PROJECTION_MATRIX.set(matrix);
    }

    /**
     * Fixed at 0 in this stub; Minecraft returns the game time last passed to setShaderGameTime.
     */
    public static float getShaderGameTime() {
        return 0.0f;
    }

    public static class_5944 getShader() {
        return shader.get();
    }

    public static void setShader(Supplier<class_5944> supplier) {
        shader = supplier;
    }

    public static float[] getShaderColor() {
        return SHADER_COLOR;
    }

    public static float[] getShaderFogColor() {
        return SHADER_FOG_COLOR;
    }

    /**
     * Fog start and end are fixed at 0 and 1 here, with no setters; Minecraft returns whatever
     * setShaderFogStart and setShaderFogEnd last stored.
     */
    public static float getShaderFogStart() {
        return 0.0f;
    }

    public static float getShaderFogEnd() {
        return 1.0f;
    }

    public static class_6854 getShaderFogShape() {
        return class_6854.field_36350;
    }

    /**
     * Ignores the draw mode and always hands back the quad buffer; Minecraft gives lines and other
     * modes their own index buffers.
     */
    public static class_5590 getSequentialBuffer(class_293.class_5596 drawMode) {
        return SEQUENTIAL_QUADS;
    }

    /** RenderSystem.ShapeIndexBuffer: an element buffer of quad indices (0 1 2 2 3 0 per quad) that grows on demand. */
    public static final class class_5590 {
        private int id;
        private int size;

        public void method_43410(int requiredSize) {
            assertOnRenderThread();
            if (id == 0) {
                id = GlStateManager._glGenBuffers();
            }
            GlStateManager._glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, id);
            if (requiredSize <= size) {
                return;
            }
            int newSize = Math.max(6, requiredSize + requiredSize / 2);
            newSize += (6 - newSize % 6) % 6;
            IntBuffer indices = MemoryUtil.memAllocInt(newSize);
            for (int quad = 0; quad < newSize / 6; quad++) {
                int first = quad * 4;
                indices.put(first).put(first + 1).put(first + 2).put(first + 2).put(first + 3).put(first);
            }
            indices.flip();
            GL15.glBufferData(GL15.GL_ELEMENT_ARRAY_BUFFER, indices, GL15.GL_STATIC_DRAW);
            MemoryUtil.memFree(indices);
            size = newSize;
        }

        /**
         * Always reports the same index type, whereas Minecraft's buffer moves to a wider type
         * once the indices outgrow the narrow one.
         */
        public class_293.class_5595 method_31924() {
            return class_293.class_5595.field_27373;
        }
    }
}
