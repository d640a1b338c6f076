package com.quarovex.render.region;

import com.mojang.blaze3d.systems.RenderSystem;
import com.quarovex.render.QuarovexStats;
import com.quarovex.render.light.DynamicLightManager;
import com.quarovex.render.light.LightOccupancy;
import com.quarovex.render.shadow.ShadowMap;
import com.quarovex.shader.ShaderPackManager;
import com.quarovex.shader.TerrainShaderProgram;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.nio.IntBuffer;

import net.minecraft.class_243;
import net.minecraft.class_284;
import net.minecraft.class_293;
import net.minecraft.class_310;
import net.minecraft.class_5944;

import org.joml.Matrix4f;
import org.lwjgl.PointerBuffer;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL32;
import org.lwjgl.system.MemoryUtil;

/**
 * The multi-draw terrain pass: one glMultiDrawElementsBaseVertex per (region, layer).
 */
public final class RegionRenderer {
    private RegionRenderer() {}

    /**
     * Multi-draw list size. Batches past this count in one region are dropped.
     */
    private static final int MAX_DRAWS = 64;

    /** Reused multi-draw parameter arrays. Render thread only. */
    private static final IntBuffer COUNTS = MemoryUtil.memAllocInt(MAX_DRAWS);
    private static final IntBuffer BASE_VERTICES = MemoryUtil.memAllocInt(MAX_DRAWS);
    private static final PointerBuffer INDEX_OFFSETS = MemoryUtil.memAllocPointer(MAX_DRAWS);

    static {
        // Every offset starts at zero. The draw loop overwrites each slot it uses.
        for (int i = 0; i < MAX_DRAWS; i++) INDEX_OFFSETS.put(i, 0L);
    }

    /**
     * Draw this layer's batches for every touched region, through the active pack's program if one
     * is loaded, otherwise on the currently bound vanilla shader.
     */
    public static void drawLayer(int layerIndex, double cameraX, double cameraY, double cameraZ,
            Matrix4f modelViewMatrix, Matrix4f projectionMatrix) {
        RenderSystem.assertOnRenderThread();

        ObjectArrayList<TerrainRegion> regions = RegionManager.getTouchedRegions();
        // With nothing touched there is no pack bind and no GL state change.
        if (regions.isEmpty()) return;

        // The pack is read live per draw.
        TerrainShaderProgram pack = ShaderPackManager.getActive();
        // Pack uniforms are bound once per layer, before the per-region loop.
        if (pack != null) bindPack(pack, layerIndex, modelViewMatrix, projectionMatrix);

        // Without a pack, only ChunkOffset is re-uploaded per region on the bound vanilla shader.
        class_5944 shader = RenderSystem.getShader();
        // Null when a pack is active or no shader is bound. In either case the loop skips the
        // vanilla upload.
        class_284 chunkOffset = pack == null && shader != null ? shader.field_29482 : null;

        RenderSystem.class_5590 indexBuffer = RenderSystem.getSequentialBuffer(class_293.class_5596.field_27382);
        int glMode = class_293.class_5596.field_27382.field_27383;

        boolean translucent = layerIndex == RegionManager.TRANSLUCENT_LAYER_INDEX;

        for (int i = 0; i < regions.size(); i++) {
            // Translucent walks the regions in reverse order.
            int r = translucent ? regions.size() - 1 - i : i;
            TerrainRegion region = regions.get(r);
            IntArrayList counts = region.getBatchCounts(layerIndex);
            if (counts.isEmpty()) continue;
            RegionArena arena = region.getArena(layerIndex);
            if (arena == null) continue;
            IntArrayList baseVertices = region.getBatchBaseVertex(layerIndex);
            // Translucent draws its region's 32-bit sort indices; other layers use the shared
            // sequential quad index buffer. A translucent region without indices is skipped.
            IntArrayList indexOffsets = translucent ? region.getBatchIndexOffset() : null;
            RegionIndexArena indexArena = translucent ? region.getTranslucentIndices() : null;
            if (translucent && indexArena == null) continue;

            // Batches past MAX_DRAWS are not drawn this pass.
            int draws = Math.min(counts.size(), MAX_DRAWS);
            int maxIndexCount = 0;
            for (int d = 0; d < draws; d++) {
                // Translucent walks the region's batches back to front.
                int s = translucent ? draws - 1 - d : d;
                int count = counts.getInt(s);
                COUNTS.put(d, count);
                BASE_VERTICES.put(d, baseVertices.getInt(s));
                INDEX_OFFSETS.put(d, translucent ? indexOffsets.getInt(s) : 0L);
                // The largest count sizes the shared sequential index buffer below.
                if (count > maxIndexCount) maxIndexCount = count;
            }
            // LWJGL takes the draw count from the remaining() of COUNTS, so all three buffers must
            // be limited to draws.
            COUNTS.limit(draws).position(0);
            BASE_VERTICES.limit(draws).position(0);
            INDEX_OFFSETS.limit(draws).position(0);

            arena.bindForDraw();
            int glType;
            if (translucent) {
                // Bind this region's index buffer; offsets point into it.
                indexArena.bindForDraw();
                glType = GL11.GL_UNSIGNED_INT;
            } else {
                // Size the shared sequential index buffer to this region's largest draw.
                indexBuffer.method_43410(maxIndexCount);
                glType = indexBuffer.method_31924().field_27374;
            }

            // The subtraction happens in double before narrowing, so float precision is only spent
            // on the small region-relative offset.
            float offsetX = (float) (region.getOriginX() - cameraX);
            float offsetY = (float) (region.getOriginY() - cameraY);
            float offsetZ = (float) (region.getOriginZ() - cameraZ);
            if (pack != null) {
                pack.setVec3("ChunkOffset", offsetX, offsetY, offsetZ);
            } else if (chunkOffset != null) {
                chunkOffset.method_1249(offsetX, offsetY, offsetZ);
                // Re-sent for every region because each region has its own origin.
                chunkOffset.method_1300();
            }
            GL32.glMultiDrawElementsBaseVertex(glMode, COUNTS, glType, INDEX_OFFSETS, BASE_VERTICES);
            QuarovexStats.regionDrawn(draws);

            // Restores the full capacity for the next region.
            COUNTS.clear();
            BASE_VERTICES.clear();
            INDEX_OFFSETS.clear();
        }

        // Only a pack that was bound gets unbound.
        if (pack != null) TerrainShaderProgram.unbind();
    }

    /**
     * Binds the pack's program and uploads its samplers, matrices, fog, color, time, shadow,
     * dynamic light, occupancy and per-layer alpha cutoff uniforms.
     */
    private static void bindPack(TerrainShaderProgram pack, int layerIndex, Matrix4f modelViewMatrix,
            Matrix4f projectionMatrix) {
        pack.bind();
        pack.setInt("Sampler0", 0);
        pack.setInt("Sampler2", 2);
        pack.setMatrix("ModelViewMat", modelViewMatrix);
        pack.setMatrix("ProjMat", projectionMatrix);
        pack.setInt("FogShape", RenderSystem.getShaderFogShape().method_40036());
        pack.setFloat("FogStart", RenderSystem.getShaderFogStart());
        pack.setFloat("FogEnd", RenderSystem.getShaderFogEnd());
        float[] fogColor = RenderSystem.getShaderFogColor();
        pack.setVec4("FogColor", fogColor[0], fogColor[1], fogColor[2], fogColor[3]);
        float[] color = RenderSystem.getShaderColor();
        pack.setVec4("ColorModulator", color[0], color[1], color[2], color[3]);
        pack.setFloat("QuarovexTime", RenderSystem.getShaderGameTime());
        // Shadow map on texture unit 4, occupancy grid on unit 5; unit 0 is restored as active.
        if (ShadowMap.isReady()) {
            // Switching back to unit 0 keeps later texture binds aimed at Sampler0's unit.
            RenderSystem.activeTexture(GL13.GL_TEXTURE4);
            RenderSystem.bindTexture(ShadowMap.getDepthTexture());
            RenderSystem.activeTexture(GL13.GL_TEXTURE0);
            pack.setInt("ShadowMap", 4);
            pack.setMatrix("ShadowViewProj", ShadowMap.getViewProjection());
            pack.setFloat("ShadowEnabled", 1.0F);
        } else {
            pack.setFloat("ShadowEnabled", 0.0F);
        }

        DynamicLightManager.upload(pack);

        // The sampler is set even when the grid is not ready; unit 5 then holds whatever texture
        // is bound there.
        pack.setInt("OccupancyMap", 5);
        if (LightOccupancy.isReady()) {
            RenderSystem.activeTexture(GL13.GL_TEXTURE5);
            GL11.glBindTexture(GL12.GL_TEXTURE_3D, LightOccupancy.getTexture());
            RenderSystem.activeTexture(GL13.GL_TEXTURE0);
            class_243 camera = class_310.method_1551().field_1773.method_19418().method_19326();
            pack.setVec3("OccupancyOrigin", LightOccupancy.relativeX(camera), LightOccupancy.relativeY(camera),
                    LightOccupancy.relativeZ(camera));
            pack.setFloat("OccupancySize", LightOccupancy.SIZE);
        }

        // Layer 0 draws with no alpha cutoff. Every other layer discards below 0.1.
        pack.setFloat("AlphaCutoff", layerIndex == 0 ? 0.0F : 0.1F);
    }
}
