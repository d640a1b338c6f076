/*
 * Once TerrainBatchState is dirty, the end of setupTerrain walks field_34807 once and fills
 * VisibleSections, RegionManager's visible set and the per-layer TerrainDrawLists. applyFrustum,
 * addBuiltChunk and setWorld mark that state dirty. renderLayer uses the results in two ways: its
 * chunk iterator is swapped for an empty one or a prebuilt draw list, and region-managed layers
 * are drawn through RegionRenderer before the shader unbinds. Within render, the shadow map,
 * dynamic lights, light occupancy and frame warp run just before the first renderLayer call. Frame
 * capture follows the third call, and post-processing runs at the end. renderEntity is cancelled
 * for entities outside every visible section, and world changes and resource reloads reset the
 * shared state.
 */
package com.quarovex.mixin.client;

import com.quarovex.config.QuarovexConfig;
import com.quarovex.render.TerrainBatchState;
import com.quarovex.render.TerrainDrawLists;
import com.quarovex.render.VisibleSections;
import com.quarovex.render.QuarovexStats;
import com.quarovex.render.ClientChunkLoad;
import com.quarovex.render.framegen.FrameGenerator;
import com.quarovex.render.light.DynamicLightManager;
import com.quarovex.render.light.LightOccupancy;
import com.quarovex.render.region.RegionManager;
import com.quarovex.render.region.RegionRenderer;
import com.quarovex.render.shadow.ShadowMap;
import com.quarovex.shader.PostProcessStage;
import com.quarovex.shader.ShaderPackManager;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectListIterator;

import net.minecraft.class_1297;
import net.minecraft.class_1510;
import net.minecraft.class_1511;
import net.minecraft.class_1577;
import net.minecraft.class_1921;
import net.minecraft.class_2338;
import net.minecraft.class_310;
import net.minecraft.class_4076;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4604;
import net.minecraft.class_638;
import net.minecraft.class_757;
import net.minecraft.class_761;
import net.minecraft.class_765;
import net.minecraft.class_846;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Collects the visible terrain sections at the end of setupTerrain for entity culling, terrain
 * draw lists and region batching, and hooks terrain rendering to draw regions, the shadow map
 * and generated frames.
 */
@Mixin(class_761.class)
public abstract class WorldRendererMixin {

    /**
     * Nothing in this file adds to it, so its iterator yields no sections and renderLayer's
     * vanilla loop draws nothing for that layer.
     */
    @Unique
    private static final ObjectArrayList<Object> QUAROVEX_EMPTY = new ObjectArrayList<>(0);

    /**
     * Chunk-info objects read in setupTerrain; each element is cast to ChunkInfoAccessor to reach
     * its built chunk.
     */
    @Shadow
    @Final
    private ObjectArrayList<?> field_34807;

    @Inject(method = "setupTerrain", at = @At("RETURN"))
    private void quarovex$collectVisibleSections(class_4184 camera, class_4604 frustum, boolean hasForcedFrustum,
                                               boolean spectator, CallbackInfo ci) {
        // Region maintenance runs every frame, even when the batch state isn't dirty.
        final boolean entityCulling = QuarovexConfig.entityCullingActive()
                || QuarovexConfig.blockEntityCullingActive();
        final boolean regionBatching = QuarovexConfig.regionBatchingActive();
        // Draw lists are only worth building when some layer stays outside region batching,
        // because managed layers are skipped in the loop below anyway.
        final boolean drawLists = QuarovexConfig.terrainDrawListsActive()
                && (!regionBatching || !RegionManager.managesAllLayers());
        // Stats and region maintenance come before both early returns, so they run on every
        // setupTerrain call.
        QuarovexStats.beginFrame();
        if (regionBatching) {
            RegionManager.maintain();
        }
        // With all three features off, everything is invalidated and marked dirty, so re-enabling
        // any feature forces a full rebuild on the next call.
        if (!entityCulling && !drawLists && !regionBatching) {
            VisibleSections.invalidate();
            TerrainDrawLists.invalidate();
            TerrainBatchState.markDirty();
            return;
        }
        // A clean state means the sets built on an earlier call are kept and the loop is skipped.
        if (!TerrainBatchState.isDirty()) {
            return;
        }
        TerrainBatchState.clearDirty();
        if (regionBatching) {
            RegionManager.beginFrame();
        }
        // A disabled feature is invalidated rather than left holding the previous rebuild's
        // contents.
        if (entityCulling) {
            VisibleSections.beginFrame();
        } else {
            VisibleSections.invalidate();
        }
        if (drawLists) {
            TerrainDrawLists.beginFrame();
        } else {
            TerrainDrawLists.invalidate();
        }

        ObjectArrayList<?> infos = this.field_34807;
        for (int i = 0, size = infos.size(); i < size; i++) {
            Object info = infos.get(i);
            class_846.class_851 chunk = ((ChunkInfoAccessor) info).quarovex$getChunk();
            if (entityCulling || regionBatching) {
                class_2338 origin = chunk.method_3670();
                // Each axis of the chunk origin goes through class_4076.method_18675 to form the
                // sx, sy, sz key shared by VisibleSections and RegionManager; syncSectionLayers
                // uses the same conversion.
                int sx = class_4076.method_18675(origin.method_10263());
                int sy = class_4076.method_18675(origin.method_10264());
                int sz = class_4076.method_18675(origin.method_10260());
                if (entityCulling) {
                    VisibleSections.add(sx, sy, sz);
                }
                if (regionBatching) {
                    RegionManager.addVisibleSection(sx, sy, sz);
                }
            }
            if (drawLists) {
                class_846.class_849 data = chunk.method_3677();
                for (class_1921 layer : ((ChunkDataAccessor) data).quarovex$getNonEmptyLayers()) {
                    // Managed layers are skipped, so a section's layer is drawn either by regions
                    // or from a draw list, never both.
                    if (regionBatching && RegionManager.isManaged(RegionManager.layerIndex(layer))) {
                        continue;
                    }
                    // The chunk-info object itself is stored, because renderLayer's loop iterates
                    // these objects.
                    TerrainDrawLists.add(layer, info);
                }
            }
        }
        // endFrame is called only for the features whose beginFrame ran above.
        if (entityCulling) {
            VisibleSections.endFrame();
        }
        if (drawLists) {
            TerrainDrawLists.endFrame();
        }
    }

    /**
     * Replaces the chunk iterator used in renderLayer: region-managed layers get an empty iterator,
     * other layers get the prebuilt draw list when one is ready.
     */
    @Redirect(
            method = "renderLayer",
            at = @At(
                    value = "INVOKE",
                    target = "Lit/unimi/dsi/fastutil/objects/ObjectArrayList;listIterator(I)Lit/unimi/dsi/fastutil/objects/ObjectListIterator;"
            )
    )
    private ObjectListIterator<?> quarovex$layerIterator(ObjectArrayList<?> chunkInfos, int index,
                                                       class_1921 renderLayer, class_4587 matrices,
                                                       double cameraX, double cameraY, double cameraZ,
                                                       Matrix4f positionMatrix) {
        // This check ignores regionBatchingActive, and drawRegions returns while generating, so
        // managed layers get neither vanilla nor region draws on generated frames.
        if (FrameGenerator.shouldGenerate()
                && RegionManager.isManaged(RegionManager.layerIndex(renderLayer))) {
            return QUAROVEX_EMPTY.listIterator(0);
        }
        if (QuarovexConfig.regionBatchingActive()
                && RegionManager.isManaged(RegionManager.layerIndex(renderLayer))) {
            return QUAROVEX_EMPTY.listIterator(0);
        }
        // When draw lists are off or not ready, or this layer has no list, the vanilla list and
        // index pass through unchanged.
        if (QuarovexConfig.terrainDrawListsActive() && TerrainDrawLists.isReady()) {
            ObjectArrayList<Object> list = TerrainDrawLists.get(renderLayer);
            if (list == null) {
                // No draw list for this layer — vanilla path.
                return chunkInfos.listIterator(index);
            }
            // The class_1921.method_23583() layer starts at the end of its list, so previous()
            // walks it backward; for example, a 40-entry list starts at 40, while every other
            // layer starts at 0.
            boolean forward = renderLayer != class_1921.method_23583();
            return list.listIterator(forward ? 0 : list.size());
        }
        return chunkInfos.listIterator(index);
    }

    @Inject(method = "applyFrustum", at = @At("TAIL"))
    private void quarovex$onFrustumApplied(class_4604 frustum, CallbackInfo ci) {
        // Marking dirty here, in addBuiltChunk and in setWorld makes the next setupTerrain rebuild
        // the visible sets and draw lists.
        TerrainBatchState.markDirty();
    }

    @Inject(method = "setWorld", at = @At("HEAD"))
    private void quarovex$onWorldChange(@Nullable class_638 world, CallbackInfo ci) {
        TerrainBatchState.markDirty();
        VisibleSections.invalidate();
        TerrainDrawLists.invalidate();
        // Region data is cleared even when batching is off, so no region of the old world
        // survives.
        RegionManager.clear();
        FrameGenerator.invalidate();
        LightOccupancy.release();
        ClientChunkLoad.clear();
    }

    @Inject(method = "reload(Lnet/minecraft/resource/ResourceManager;)V", at = @At("TAIL"))
    private void quarovex$onResourceReload(CallbackInfo ci) {
        ShaderPackManager.onResourceReload();
        PostProcessStage.onResourceReload();
        ShadowMap.onResourceReload();
        FrameGenerator.onResourceReload();
    }

    @Inject(method = "addBuiltChunk", at = @At("HEAD"))
    private void quarovex$syncSectionLayers(class_846.class_851 chunk, CallbackInfo ci) {
        // Marked dirty before the batching check, so visible sections and draw lists also rebuild
        // when regions are disabled.
        TerrainBatchState.markDirty();
        if (!QuarovexConfig.regionBatchingActive()) {
            return;
        }
        // One bit per region layer index: non-empty layers with indices 0 and 2 give 0b101 = 5;
        // layers whose index is negative add no bit.
        int mask = 0;
        class_846.class_849 data = chunk.method_3677();
        for (class_1921 layer : ((ChunkDataAccessor) data).quarovex$getNonEmptyLayers()) {
            int idx = RegionManager.layerIndex(layer);
            if (idx >= 0) {
                mask |= 1 << idx;
            }
        }
        class_2338 origin = chunk.method_3670();
        RegionManager.syncSectionLayers(
                class_4076.method_18675(origin.method_10263()),
                class_4076.method_18675(origin.method_10264()),
                class_4076.method_18675(origin.method_10260()), mask);
    }

    @Inject(
            method = "render",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/render/WorldRenderer;renderLayer(Lnet/minecraft/client/render/RenderLayer;Lnet/minecraft/client/util/math/MatrixStack;DDDLorg/joml/Matrix4f;)V",
                    ordinal = 0,
                    shift = At.Shift.BEFORE
            )
    )
    private void quarovex$renderShadowMap(class_4587 matrices,
                                        float tickDelta, long limitTime, boolean renderBlockOutline,
                                        class_4184 camera, class_757 gameRenderer,
                                        class_765 lightmapTextureManager,
                                        Matrix4f positionMatrix, CallbackInfo ci) {
        // Called first, so shouldGenerate answers here and in the later render hooks of the same
        // frame follow this beginFrame.
        FrameGenerator.beginFrame();
        ShadowMap.render(camera.method_19326());
        DynamicLightManager.collect(camera.method_19326());
        LightOccupancy.update(camera.method_19326());
        if (FrameGenerator.shouldGenerate()) {
            // Copying positionMatrix matters because JOML's mul changes its receiver; the product
            // is positionMatrix times the matrix stack's current method_23761.
            Matrix4f viewProjection = new Matrix4f(positionMatrix)
                    .mul(matrices.method_23760().method_23761());
            FrameGenerator.warp(
                    class_310.method_1551().method_1522(), viewProjection, camera.method_19326());
        }
    }

    @Inject(
            method = "render",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/render/WorldRenderer;renderLayer(Lnet/minecraft/client/render/RenderLayer;Lnet/minecraft/client/util/math/MatrixStack;DDDLorg/joml/Matrix4f;)V",
                    ordinal = 2,
                    shift = At.Shift.AFTER
            )
    )
    private void quarovex$captureFrame(class_4587 matrices,
                                     float tickDelta, long limitTime, boolean renderBlockOutline,
                                     class_4184 camera, class_757 gameRenderer,
                                     class_765 lightmapTextureManager,
                                     Matrix4f positionMatrix, CallbackInfo ci) {
        // Capture runs only on fully rendered frames, after the third renderLayer call; generated
        // frames take the warp path instead.
        if (FrameGenerator.shouldGenerate()) return;
        Matrix4f viewProjection = new Matrix4f(positionMatrix)
                .mul(matrices.method_23760().method_23761());
        FrameGenerator.capture(
                class_310.method_1551().method_1522(), viewProjection, camera.method_19326());
    }

    @Inject(method = "render", at = @At("TAIL"))
    private void quarovex$postProcess(CallbackInfo ci) {
        PostProcessStage.render();
    }

    @Inject(
            method = "renderLayer",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gl/ShaderProgram;unbind()V")
    )
    private void quarovex$drawRegions(class_1921 renderLayer, class_4587 matrices,
                                    double cameraX, double cameraY, double cameraZ, Matrix4f positionMatrix,
                                    CallbackInfo ci) {
        // Runs inside renderLayer just before the ShaderProgram unbind call, and only for layers
        // that RegionManager manages.
        if (!QuarovexConfig.regionBatchingActive() || FrameGenerator.shouldGenerate()) {
            return;
        }
        int layer = RegionManager.layerIndex(renderLayer);
        if (RegionManager.isManaged(layer)) {
            RegionRenderer.drawLayer(layer, cameraX, cameraY, cameraZ,
                    matrices.method_23760().method_23761(), positionMatrix);
        }
    }

    // --- Entity culling ---

    /**
     * Skip entities whose bounding box doesn't touch any visible terrain section.
     */
    @Inject(
            method = "renderEntity",
            at = @At("HEAD"),
            cancellable = true
    )
    private void quarovex$cullEntity(class_1297 entity, double cameraX, double cameraY, double cameraZ,
                                   float tickDelta, class_4587 matrices, class_4597 vertexConsumers,
                                   CallbackInfo ci) {
        // Culling is skipped when the feature is off, VisibleSections is not ready, or the entity
        // is exempt.
        if (!QuarovexConfig.entityCullingActive() || !VisibleSections.isReady() || quarovex$alwaysRender(entity)) {
            return;
        }
        // The entity's method_5829 box is tested against the visible sections; a miss is counted
        // in stats and the draw is cancelled.
        if (!VisibleSections.intersectsVisible(entity.method_5829())) {
            QuarovexStats.entityCulled();
            ci.cancel();
        }
    }

    /**
     * Any one of these conditions exempts the entity from section culling.
     */
    private static boolean quarovex$alwaysRender(class_1297 entity) {
        return entity.field_5985
                || entity.method_5851()
                || entity.method_5782()
                || entity instanceof class_1510
                || entity instanceof class_1511
                || entity instanceof class_1577;
    }
}
