package com.quarovex.render.region;

import com.mojang.blaze3d.systems.RenderSystem;
import com.quarovex.config.QuarovexConfig;
import com.quarovex.render.TerrainBatchState;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import net.minecraft.class_1921;
import net.minecraft.class_293;
import net.minecraft.class_4076;

import org.jetbrains.annotations.Nullable;

/**
 * Static facade over live regions, shared by world rebuild (upload path) and world
 * rendering (draw path).
 */
public final class RegionManager {
    /** Regions hold a 4x4x4 lattice of sections. */
    public static final int REGION_SECTION_SHIFT = 2;

    /** log2 of blocks per region edge: sections hold 16 blocks and 1 << REGION_SECTION_SHIFT sections per edge. */
    public static final int REGION_BLOCK_SHIFT = REGION_SECTION_SHIFT + 4;

    /** Number of terrain layers. */
    public static final int LAYER_COUNT = 5;

    /** Layer index of the translucent layer. */
    public static final int TRANSLUCENT_LAYER_INDEX = 3;

    private RegionManager() {}

    /**
     * Keyed by regionKey. A region is removed once freeSection leaves it empty, and all regions
     * are removed by clear().
     */
    private static final Long2ObjectMap<TerrainRegion> REGIONS = new Long2ObjectOpenHashMap<>();

    /** Regions with visible sections this cull pass, in first-insertion order. */
    private static final ObjectArrayList<TerrainRegion> TOUCHED = new ObjectArrayList<>(256);

    /**
     * Filled on the first layerIndex call and reused after that. Layers are matched by identity,
     * not equals.
     */
    private static List<class_1921> layers;
    /**
     * Compared with each region's lastFrame, so a region resets its batches only once per cull
     * pass.
     */
    private static int frame;

    /** Regions with compaction requested. A counter, not a flag, so maintain() skips its scan at zero. */
    private static int pendingCompactions;

    /**
     * Whether store and indirect draw hold this layer. Translucent joins only when
     * translucent-order batching is on.
     */
    public static boolean isManaged(int layerIndex) {
        // Out-of-range indices are never managed, including the -1 that layerIndex returns for
        // unknown layers.
        if (layerIndex < 0 || layerIndex >= LAYER_COUNT) return false;
        if (layerIndex == TRANSLUCENT_LAYER_INDEX) return QuarovexConfig.translucentBatchingActive();
        return true;
    }

    /** True when every layer is managed. */
    public static boolean managesAllLayers() {
        for (int i = 0; i < LAYER_COUNT; i++) {
            if (!isManaged(i)) return false;
        }
        return true;
    }

    /** Index of the layer in the block layer list, or -1 if it is not one of them. */
    public static int layerIndex(class_1921 layer) {
        if (layers == null) layers = class_1921.method_22720();
        for (int i = 0; i < layers.size(); i++) {
            if (layers.get(i) == layer) return i;
        }
        return -1;
    }

    /**
     * The arithmetic shift floors negative coordinates: sections -4..-1 map to region -1 and
     * sections 0..3 map to region 0.
     */
    private static long regionKey(int sectionX, int sectionY, int sectionZ) {
        return class_4076.method_18685(sectionX >> REGION_SECTION_SHIFT, sectionY >> REGION_SECTION_SHIFT,
                sectionZ >> REGION_SECTION_SHIFT);
    }

    private static TerrainRegion getOrCreate(int sectionX, int sectionY, int sectionZ) {
        long key = regionKey(sectionX, sectionY, sectionZ);
        TerrainRegion region = REGIONS.get(key);
        if (region == null) {
            // The region is built from region coordinates, not section coordinates.
            region = new TerrainRegion(sectionX >> REGION_SECTION_SHIFT, sectionY >> REGION_SECTION_SHIFT,
                    sectionZ >> REGION_SECTION_SHIFT);
            REGIONS.put(key, region);
        }
        return region;
    }

    /** Store one section layer's vertices. Render thread. */
    public static void upload(int sectionX, int sectionY, int sectionZ, int layerIndex, class_293 format,
            ByteBuffer vertices, int vertexCount, int indexCount) {
        RenderSystem.assertOnRenderThread();
        // Empty or unmanaged layers never create a region.
        if (!isManaged(layerIndex) || vertexCount == 0) return;
        TerrainRegion region = getOrCreate(sectionX, sectionY, sectionZ);
        long sectionKey = class_4076.method_18685(sectionX, sectionY, sectionZ);
        // The byte length is vertexCount times the per-vertex stride. For example, 100 vertices at
        // a 28-byte stride is 2800 bytes.
        region.store(sectionKey, layerIndex, format, vertices, vertexCount * format.method_1362(), indexCount);
    }

    /** Store one section's translucent sort indices. Render thread; marks the batches dirty when the
     * section becomes drawable. */
    public static void uploadTranslucentIndices(int sectionX, int sectionY, int sectionZ, ByteBuffer indices,
            class_293.class_5595 indexType, int indexCount) {
        RenderSystem.assertOnRenderThread();
        if (!isManaged(TRANSLUCENT_LAYER_INDEX) || indexCount == 0) return;
        // Indices are dropped when the section's region has no stored vertices yet.
        TerrainRegion region = REGIONS.get(regionKey(sectionX, sectionY, sectionZ));
        if (region == null) return;
        // Normalize to 32-bit: the translucent draw binds one element type for all batches.
        boolean becameDrawable = region.storeTranslucentIndices(
                class_4076.method_18685(sectionX, sectionY, sectionZ),
                IndexUpcast.to32Bit(indices, indexType, indexCount),
                indexCount);
        if (becameDrawable) TerrainBatchState.markDirty();
    }

    /**
     * Shifts section-local vertex positions so they are relative to the origin of the section's
     * region.
     */
    public static void rebaseForRegion(int sectionX, int sectionY, int sectionZ, class_293 format,
            ByteBuffer vertices, int vertexCount) {
        if (vertexCount == 0) return;
        // Offset of the section inside its 64-block region. For section 5: 80 - 64 = 16. For
        // section -1: -16 - (-64) = 48.
        float dx = (sectionX << 4) - ((sectionX >> REGION_SECTION_SHIFT) << REGION_BLOCK_SHIFT);
        float dy = (sectionY << 4) - ((sectionY >> REGION_SECTION_SHIFT) << REGION_BLOCK_SHIFT);
        float dz = (sectionZ << 4) - ((sectionZ >> REGION_SECTION_SHIFT) << REGION_BLOCK_SHIFT);
        rebase(vertices, vertexCount, format.method_1362(), dx, dy, dz);
    }

    private static void rebase(ByteBuffer vertices, int vertexCount, int stride, float dx, float dy, float dz) {
        // The duplicate leaves the caller's position, limit and byte order unchanged. Positions
        // are read as the first three native-order floats of each stride, counted from index 0.
        ByteBuffer buffer = vertices.duplicate().order(ByteOrder.nativeOrder());

        for (int vertex = 0; vertex < vertexCount; vertex++) {
            int base = vertex * stride;
            buffer.putFloat(base, buffer.getFloat(base) + dx);
            buffer.putFloat(base + 4, buffer.getFloat(base + 4) + dy);
            buffer.putFloat(base + 8, buffer.getFloat(base + 8) + dz);
        }
    }

    /** Drop layers that are not in layerMask. Safe from any thread. */
    public static void syncSectionLayers(int sectionX, int sectionY, int sectionZ, int layerMask) {
        // Calls from other threads are deferred, so the drop happens on a later render-thread
        // call.
        if (!RenderSystem.isOnRenderThread()) {
            RenderSystem.recordRenderCall(() -> syncSectionLayers(sectionX, sectionY, sectionZ, layerMask));
            return;
        }
        TerrainRegion region = REGIONS.get(regionKey(sectionX, sectionY, sectionZ));
        if (region != null) {
            region.dropStaleLayers(class_4076.method_18685(sectionX, sectionY, sectionZ), layerMask);
        }
    }

    /** Free one layer of one section. */
    public static void freeSectionLayer(int sectionX, int sectionY, int sectionZ, int layerIndex) {
        RenderSystem.assertOnRenderThread();
        TerrainRegion region = REGIONS.get(regionKey(sectionX, sectionY, sectionZ));
        if (region != null) {
            region.freeSectionLayer(class_4076.method_18685(sectionX, sectionY, sectionZ), layerIndex);
        }
    }

    public static void freeSection(int sectionX, int sectionY, int sectionZ) {
        RenderSystem.assertOnRenderThread();
        // Marked dirty even when the section has no region.
        TerrainBatchState.markDirty();
        long key = regionKey(sectionX, sectionY, sectionZ);
        TerrainRegion region = REGIONS.get(key);
        if (region == null) return;
        region.freeSection(class_4076.method_18685(sectionX, sectionY, sectionZ));
        // The last section's removal closes the region. A later upload creates a fresh one.
        if (!region.hasSections()) {
            region.close();
            REGIONS.remove(key);
        }
    }

    /** Closes and forgets every region. */
    public static void clear() {
        RenderSystem.assertOnRenderThread();
        TerrainBatchState.markDirty();
        // Every region is closed before the map forgets it.
        for (TerrainRegion region : REGIONS.values()) region.close();
        REGIONS.clear();
        TOUCHED.clear();
        // Requests queued against closed regions must not keep maintain() scanning.
        pendingCompactions = 0;
    }

    /** Start a cull pass. Regions reset their batch chains lazily on first touch. */
    public static void beginFrame() {
        TOUCHED.clear();
        // Incrementing frame makes every lastFrame stale, so the first addVisibleSection of this
        // pass resets that region.
        frame++;
    }

    /** Runs at most one pending compaction per call. */
    public static void maintain() {
        // The counter check avoids a full scan when nothing is pending. Doing one compaction per
        // call bounds the work done per call.
        if (!QuarovexConfig.arenaCompaction || pendingCompactions == 0) return;
        for (TerrainRegion region : REGIONS.values()) {
            if (region.isCompactionPending()) {
                region.compactNow();
                return;
            }
        }
    }

    static void compactionRequested() {
        pendingCompactions++;
    }

    static void compactionDone() {
        // Clamped so an unmatched completion never drives the count negative.
        if (pendingCompactions > 0) pendingCompactions--;
    }

    /**
     * Sections whose region holds no stored data are ignored.
     */
    public static void addVisibleSection(int sectionX, int sectionY, int sectionZ) {
        TerrainRegion region = REGIONS.get(regionKey(sectionX, sectionY, sectionZ));
        if (region == null) return;
        if (region.lastFrame != frame) {
            region.lastFrame = frame;
            region.resetBatches();
            TOUCHED.add(region);
        }
        region.addVisible(class_4076.method_18685(sectionX, sectionY, sectionZ));
    }

    /** Regions with arena sections visible this pass: iterate with per-layer batch lists. */
    public static ObjectArrayList<TerrainRegion> getTouchedRegions() {
        // This is the live list, not a copy. The next beginFrame or clear empties it.
        return TOUCHED;
    }

    @Nullable
    public static TerrainRegion getRegion(int sectionX, int sectionY, int sectionZ) {
        return REGIONS.get(regionKey(sectionX, sectionY, sectionZ));
    }
}
