/*
 * Builds a coarse solid/empty volume of the blocks around the camera for the lighting shader,
 * spreading the work over several frames. Each call to update snaps the camera to a block-aligned
 * origin, restarts the fill if that origin moved, and writes four z-slices into a native staging
 * buffer. When the last slice is written, fillSlices uploads the whole buffer to a 3D texture on
 * unit 5 and only then publishes the new origin and sets ready. The relative* accessors give that
 * published origin relative to the camera, and release frees both the texture and the staging
 * memory.
 */
package com.quarovex.render.light;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.quarovex.config.QuarovexConfig;

import java.nio.ByteBuffer;

import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_638;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.system.MemoryUtil;

/**
 * Scene occupancy volume for per-pixel light shadows.
 *
 * <p>A 32³ single-channel 3D texture covering a 32-block cube around the
 * camera: texel value 255 where the block is opaque, 0 elsewhere.</p>
 *
 * <p>Rebuilt a few z-slices per frame (4 slices × 32² = 4096 block reads per
 * frame) into a CPU staging buffer, uploaded in one go at the end of the fill.
 * The texture uses NEAREST filtering.</p>
 */
public final class LightOccupancy {
    public static final int SIZE = 32;
    private static final int HALF = SIZE / 2;
    private static final int SLICES_PER_FRAME = 4;

    private static int texture;
    private static ByteBuffer data;
    /**
     * Holds Integer.MIN_VALUE until the first complete upload and again after release, so the
     * relative* values mean nothing while ready is false.
     */
    private static int originX = Integer.MIN_VALUE, originY, originZ;
    private static boolean ready;

    /**
     * Origin of the fill in progress, kept apart from the published origin so the shader keeps
     * sampling the last complete volume while a new one is built.
     */
    private static int pendingOriginX, pendingOriginY, pendingOriginZ;
    /**
     * SIZE means no fill is in progress; update then starts again at slice 0.
     */
    private static int pendingSlice = SIZE;

    private LightOccupancy() {
    }

    public static boolean isReady() {
        return ready;
    }

    public static int getTexture() {
        return texture;
    }

    /** Volume origin relative to the camera, per axis. */
    public static float relativeX(class_243 camera) {
        return (float) (originX - camera.field_1352);
    }

    public static float relativeY(class_243 camera) {
        return (float) (originY - camera.field_1351);
    }

    public static float relativeZ(class_243 camera) {
        return (float) (originZ - camera.field_1350);
    }

    public static void update(class_243 cameraPosition) {
        RenderSystem.assertOnRenderThread();

        if (!QuarovexConfig.dynamicLightsActive() || !QuarovexConfig.dynamicLightsQuality) {
            ready = false;
            return;
        }
        class_310 client = class_310.method_1551();
        class_638 world = client.field_1687;
        if (world == null) {
            ready = false;
            return;
        }
        // With no lights the fill pauses, but ready is left as it was, so the last uploaded volume
        // stays usable.
        if (DynamicLightManager.getCount() == 0) {
            return;
        }

        // Floor before subtracting so negative coordinates snap down: camera x 100.7 gives origin
        // 84, covering 84..115, and x -0.3 gives origin -17.
        int newOriginX = (int) Math.floor(cameraPosition.field_1352) - HALF;
        int newOriginY = (int) Math.floor(cameraPosition.field_1351) - HALF;
        int newOriginZ = (int) Math.floor(cameraPosition.field_1350) - HALF;

        boolean sameAsPending = newOriginX == pendingOriginX
                && newOriginY == pendingOriginY
                && newOriginZ == pendingOriginZ;
        // Moving into a new block discards the partial fill and starts again from slice 0 at the
        // new origin.
        if (!sameAsPending) {
            pendingOriginX = newOriginX;
            pendingOriginY = newOriginY;
            pendingOriginZ = newOriginZ;
            pendingSlice = 0;
        }
        // A finished fill starts over, so a still camera still refreshes the volume every 8 calls
        // (32 slices / 4 per call).
        if (pendingSlice >= SIZE) {
            pendingSlice = 0;
        }

        // Must run before fillSlices, which writes into the staging buffer that ensureTexture
        // allocates.
        ensureTexture();
        fillSlices(world);
    }

    /** Fills the next few z-slices; upload happens when the last slice lands. */
    private static void fillSlices(class_638 world) {
        class_2338.class_2339 pos = new class_2338.class_2339();
        int last = Math.min(pendingSlice + SLICES_PER_FRAME, SIZE);
        for (int z = pendingSlice; z < last; z++) {
            // Layout is z*1024 + y*32 + x, with x fastest, which is the row order glTexImage3D
            // reads for width, height and depth.
            int sliceOffset = z * SIZE * SIZE;
            for (int y = 0; y < SIZE; y++) {
                int rowOffset = sliceOffset + y * SIZE;
                for (int x = 0; x < SIZE; x++) {
                    pos.method_10103(pendingOriginX + x, pendingOriginY + y, pendingOriginZ + z);
                    boolean solid = world.method_8320(pos).method_26216(world, pos);
                    // Absolute put leaves the buffer position untouched, so slices can be written
                    // in any order.
                    data.put(rowOffset + x, (byte) (solid ? 0xFF : 0x00));
                }
            }
        }
        pendingSlice = last;
        if (pendingSlice < SIZE) {
            return;
        }

        // Volume complete — upload once.
        data.position(0).limit(SIZE * SIZE * SIZE);
        RenderSystem.activeTexture(GL13.GL_TEXTURE5);
        GL11.glBindTexture(GL12.GL_TEXTURE_3D, texture);
        GL12.glTexImage3D(GL12.GL_TEXTURE_3D, 0, GL11.GL_RED, SIZE, SIZE, SIZE, 0,
                GL11.GL_RED, GL11.GL_UNSIGNED_BYTE, data);
        // Switches back to unit 0 so later texture binds elsewhere do not land on unit 5.
        RenderSystem.activeTexture(GL13.GL_TEXTURE0);

        // Published only after the upload, so the relative* offsets always match the texture
        // contents.
        originX = pendingOriginX;
        originY = pendingOriginY;
        originZ = pendingOriginZ;
        ready = true;
    }

    private static void ensureTexture() {
        if (texture != 0) {
            return;
        }
        // Native memory is not reclaimed by the garbage collector; release must free it.
        data = MemoryUtil.memAlloc(SIZE * SIZE * SIZE);
        texture = GlStateManager._genTexture();
        RenderSystem.activeTexture(GL13.GL_TEXTURE5);
        GL11.glBindTexture(GL12.GL_TEXTURE_3D, texture);
        // NEAREST keeps texels at 0 or 255 with no blending, and CLAMP_TO_EDGE makes lookups
        // outside the cube repeat the border texel instead of wrapping to the far side.
        GL11.glTexParameteri(GL12.GL_TEXTURE_3D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL12.GL_TEXTURE_3D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL12.GL_TEXTURE_3D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL12.GL_TEXTURE_3D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL12.GL_TEXTURE_3D, GL12.GL_TEXTURE_WRAP_R, GL12.GL_CLAMP_TO_EDGE);
        RenderSystem.activeTexture(GL13.GL_TEXTURE0);
    }

    /**
     * After this, the next update that gets past its early returns allocates a new texture and
     * staging buffer through ensureTexture.
     */
    public static void release() {
        if (texture != 0) {
            GlStateManager._deleteTexture(texture);
            texture = 0;
        }
        if (data != null) {
            MemoryUtil.memFree(data);
            data = null;
        }
        ready = false;
        originX = Integer.MIN_VALUE;
        pendingSlice = SIZE;
    }
}
