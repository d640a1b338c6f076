/*
 * Keeps many sections' vertex data in shared arenas, one per render layer and created lazily, plus
 * one shared index arena for the translucent layer. A map from section key to SectionSlots records
 * where each section's chunk sits in every arena. The store, storeTranslucentIndices, freeSection,
 * freeSectionLayer and dropStaleLayers methods keep those offsets in step with the arenas'
 * allocate and free calls. A store that leaves an arena needing compaction flags the region and
 * notifies RegionManager once; compactNow later packs the blocks to the front and rewrites the
 * offsets. Each frame, resetBatches clears the draw lists and addVisible appends per-section
 * entries that the getters hand to the draw code.
 */
package com.quarovex.render.region;

import com.quarovex.render.TerrainBatchState;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.nio.ByteBuffer;

import net.minecraft.class_293;

import org.jetbrains.annotations.Nullable;

/**
 * Регион 4x4x4 секций: общие {@link RegionArena} вершин на рендер-слой и
 * индексный буфер, один {@code glMultiDrawElementsBaseVertex} на слой. Секция
 * владеет {@link SectionSlots} — смещениями своих кусков в общих буферах.
 */
public final class TerrainRegion {
    /** Смещения/длины кусков одной секции во всех пулах региона. */
    static final class SectionSlots {
        /**
         * A value of -1 means the section has no chunk in that layer; isEmpty and every free path
         * test for a negative offset.
         */
        final int[] byteOffset = new int[RegionManager.LAYER_COUNT];
        final int[] byteLength = new int[RegionManager.LAYER_COUNT];
        /**
         * Number of indices to draw for the layer; for the translucent layer
         * storeTranslucentIndices overwrites it.
         */
        final int[] indexCount = new int[RegionManager.LAYER_COUNT];
        /**
         * Byte offset of the section's block in the translucent index arena, -1 when there is
         * none; translucentIndexLength is that block's size in bytes.
         */
        int translucentIndexOffset = -1;
        int translucentIndexLength;

        /**
         * All layers start at -1, because the default 0 would read as a real chunk at the start of
         * an arena.
         */
        SectionSlots() {
            for (int i = 0; i < byteOffset.length; i++) {
                byteOffset[i] = -1;
            }
        }

        /**
         * Only the vertex offsets decide emptiness, not the translucent index block.
         */
        boolean isEmpty() {
            for (int off : byteOffset) {
                if (off >= 0) return false;
            }
            return true;
        }
    }

    /**
     * Each slot stays null until arenaFor creates it on the first store for that layer, and close
     * sets it back to null.
     */
    private final RegionArena[] arenas = new RegionArena[RegionManager.LAYER_COUNT];
    private final Long2ObjectMap<SectionSlots> sections = new Long2ObjectOpenHashMap<>();
    private @Nullable RegionIndexArena translucentIndices;

    /** Списки отрисовки текущего кадра; сбрасываются перед построением. */
    private final IntArrayList[] batchCounts = new IntArrayList[RegionManager.LAYER_COUNT];
    /**
     * Parallel to batchCounts: for each draw entry, the section's first vertex in its layer arena.
     */
    private final IntArrayList[] batchBaseVertex = new IntArrayList[RegionManager.LAYER_COUNT];
    /**
     * One byte offset per translucent draw entry, in the same order as the translucent layer's
     * batchCounts.
     */
    private final IntArrayList batchIndexOffset = new IntArrayList(64);

    /**
     * Origin in block coordinates; the constructor shifts the region coordinate left by
     * REGION_BLOCK_SHIFT, so regionX -1 gives originX -(1 << REGION_BLOCK_SHIFT).
     */
    private final int originX;
    private final int originY;
    private final int originZ;

    /** Последний кадр построения, попавший в этот регион. */
    int lastFrame = -1;
    /**
     * Ensures compactionRequested is sent only once until compactNow or close clears the flag and
     * calls compactionDone, which keeps the manager's requests and completions paired.
     */
    private boolean compactionPending;

    TerrainRegion(int regionX, int regionY, int regionZ) {
        this.originX = regionX << RegionManager.REGION_BLOCK_SHIFT;
        this.originY = regionY << RegionManager.REGION_BLOCK_SHIFT;
        this.originZ = regionZ << RegionManager.REGION_BLOCK_SHIFT;
        for (int i = 0; i < RegionManager.LAYER_COUNT; i++) {
            batchCounts[i] = new IntArrayList(64);
            batchBaseVertex[i] = new IntArrayList(64);
        }
    }

    public int getOriginX() {
        return originX;
    }

    public int getOriginY() {
        return originY;
    }

    public int getOriginZ() {
        return originZ;
    }

    /**
     * Null until something has been stored in that layer, and again after close.
     */
    public @Nullable RegionArena getArena(int layerIndex) {
        return arenas[layerIndex];
    }

    public @Nullable RegionIndexArena getTranslucentIndices() {
        return translucentIndices;
    }

    /**
     * Кладёт в регион буфер индексов полупрозрачных квадов секции.
     * Возвращает {@code true}, если у секции раньше не было блока индексов
     * полупрозрачного прохода; для неизвестной секции — {@code false}.
     */
    boolean storeTranslucentIndices(long sectionKey, ByteBuffer indices, int indexCount) {
        // An unknown section gets no allocation, so its vertex chunk must be stored before its
        // indices.
        SectionSlots slots = sections.get(sectionKey);
        if (slots == null) {
            return false;
        }
        // Read before any reallocation, so the result reflects the state before this call.
        boolean wasMissing = slots.translucentIndexOffset < 0;
        if (translucentIndices == null) {
            translucentIndices = new RegionIndexArena(65536);
        }
        // Size in bytes is indexCount times INDEX_BYTES.
        int needed = indexCount * RegionIndexArena.INDEX_BYTES;
        // A block of the same byte size is kept and only overwritten in place; a different size is
        // freed and a new block is allocated, which can change the offset.
        if (slots.translucentIndexOffset < 0 || slots.translucentIndexLength != needed) {
            if (slots.translucentIndexOffset >= 0) {
                translucentIndices.free(slots.translucentIndexOffset, slots.translucentIndexLength);
            }
            slots.translucentIndexOffset = translucentIndices.allocate(needed);
            slots.translucentIndexLength = needed;
        }
        translucentIndices.upload(slots.translucentIndexOffset, indices);
        // addVisible uses this count as the translucent draw length.
        slots.indexCount[RegionManager.TRANSLUCENT_LAYER_INDEX] = indexCount;
        return wasMissing;
    }

    /**
     * Освобождает блок индексов полупрозрачного прохода секции, если он был,
     * и сбрасывает его смещение и длину.
     */
    private void freeTranslucentIndices(SectionSlots slots) {
        // The fields are reset even when nothing was freed, which leaves the slot in the no-block
        // state.
        if (slots.translucentIndexOffset >= 0 && translucentIndices != null) {
            translucentIndices.free(slots.translucentIndexOffset, slots.translucentIndexLength);
        }
        slots.translucentIndexOffset = -1;
        slots.translucentIndexLength = 0;
    }

    /**
     * The format only matters on the first call for a layer; later calls return the existing arena
     * whatever format they pass.
     */
    private RegionArena arenaFor(int layerIndex, class_293 format) {
        RegionArena arena = arenas[layerIndex];
        if (arena == null) {
            arena = new RegionArena(format, 65536);
            arenas[layerIndex] = arena;
        }
        return arena;
    }

    /**
     * Кладёт слой секции в пул региона, заменяя прежний.
     */
    void store(long sectionKey, int layerIndex, class_293 format, ByteBuffer vertices,
            int byteLength, int indexCount) {
        SectionSlots slots = sections.get(sectionKey);
        if (slots == null) {
            slots = new SectionSlots();
            sections.put(sectionKey, slots);
        }
        RegionArena arena = arenaFor(layerIndex, format);
        // The old chunk is freed before the new allocation, so the new data may reuse the same
        // space.
        if (slots.byteOffset[layerIndex] >= 0) {
            arena.free(slots.byteOffset[layerIndex], slots.byteLength[layerIndex]);
        }
        int offset = arena.allocate(byteLength);
        arena.upload(offset, vertices);
        slots.byteOffset[layerIndex] = offset;
        slots.byteLength[layerIndex] = byteLength;
        slots.indexCount[layerIndex] = indexCount;
        // Checked after every store, but the flag suppresses repeated requests until compaction
        // runs.
        if (arena.needsCompaction() && !compactionPending) {
            compactionPending = true;
            RegionManager.compactionRequested();
        }
    }

    /** Ждёт ли регион compaction. */
    boolean isCompactionPending() {
        return compactionPending;
    }

    /** Уплотняет арены тех слоёв, которым это нужно. */
    void compactNow() {
        // The flag is cleared and the manager notified before the repack loop.
        if (compactionPending) {
            compactionPending = false;
            RegionManager.compactionDone();
        }

        for (int layer = 0; layer < RegionManager.LAYER_COUNT; layer++) {
            RegionArena arena = arenas[layer];
            if (arena != null && arena.needsCompaction()) {
                compactIfNeeded(layer, arena);
            }
        }
    }

    private void compactIfNeeded(int layerIndex, RegionArena arena) {
        if (!arena.needsCompaction()) {
            return;
        }
        // Only sections holding a chunk in this layer take part; sorting by current offset keeps
        // the blocks in their old order in the packed layout.
        ObjectArrayList<SectionSlots> occupied = new ObjectArrayList<>(sections.size());
        for (SectionSlots slots : sections.values()) {
            if (slots.byteOffset[layerIndex] >= 0) {
                occupied.add(slots);
            }
        }
        occupied.sort((a, b) -> Integer.compare(a.byteOffset[layerIndex], b.byteOffset[layerIndex]));

        // The packed size is the sum of the live lengths and is handed to beginRepack.
        int needed = 0;
        for (int i = 0; i < occupied.size(); i++) {
            needed += occupied.get(i).byteLength[layerIndex];
        }

        arena.beginRepack(needed);
        int cursor = 0;
        // Blocks at offsets 0, 150 and 300 with lengths 100, 80 and 50 are moved to 0, 100 and
        // 180, and the cursor ends at 230.
        for (int i = 0; i < occupied.size(); i++) {
            SectionSlots slots = occupied.get(i);
            int from = slots.byteOffset[layerIndex];
            int length = slots.byteLength[layerIndex];
            arena.repackBlock(from, cursor, length);
            slots.byteOffset[layerIndex] = cursor;
            cursor += length;
        }
        arena.endRepack(cursor);
        // Offsets have changed, so base vertices computed from them are stale and the batch state
        // is marked dirty.
        TerrainBatchState.markDirty();
    }

    /** Освобождает все куски секции. */
    void freeSection(long sectionKey) {
        // The entry is removed first, and an unknown key returns with nothing freed.
        SectionSlots slots = sections.remove(sectionKey);
        if (slots == null) {
            return;
        }
        for (int layer = 0; layer < RegionManager.LAYER_COUNT; layer++) {
            int offset = slots.byteOffset[layer];
            RegionArena arena = arenas[layer];
            if (offset >= 0 && arena != null) {
                arena.free(offset, slots.byteLength[layer]);
            }
        }
        // The translucent index block is released whichever layers the section held.
        freeTranslucentIndices(slots);
    }

    /** Освобождает один слой секции, остальные слои остаются. */
    void freeSectionLayer(long sectionKey, int layerIndex) {
        SectionSlots slots = sections.get(sectionKey);
        if (slots == null || slots.byteOffset[layerIndex] < 0) {
            return;
        }
        RegionArena arena = arenas[layerIndex];
        if (arena != null) {
            arena.free(slots.byteOffset[layerIndex], slots.byteLength[layerIndex]);
        }
        slots.byteOffset[layerIndex] = -1;
        // The translucent index block only serves the translucent vertex chunk, so both are
        // dropped together.
        if (layerIndex == RegionManager.TRANSLUCENT_LAYER_INDEX) {
            freeTranslucentIndices(slots);
        }
        // The map entry is dropped once no layer remains, so hasSections can turn false.
        if (slots.isEmpty()) {
            sections.remove(sectionKey);
        }
    }

    /**
     * Освобождает слои секции, которых больше нет в её геометрии (например,
     * слой воды исчез при перегенерации). Слои из {@code keepMask} остаются.
     */
    void dropStaleLayers(long sectionKey, int keepMask) {
        SectionSlots slots = sections.get(sectionKey);
        if (slots == null) {
            return;
        }
        for (int layer = 0; layer < RegionManager.LAYER_COUNT; layer++) {
            // Bit n of keepMask keeps layer n; with keepMask 0b101, layers 0 and 2 stay and every
            // other present layer is freed.
            if (slots.byteOffset[layer] >= 0 && (keepMask & (1 << layer)) == 0) {
                RegionArena arena = arenas[layer];
                if (arena != null) {
                    arena.free(slots.byteOffset[layer], slots.byteLength[layer]);
                }
                slots.byteOffset[layer] = -1;
                if (layer == RegionManager.TRANSLUCENT_LAYER_INDEX) {
                    freeTranslucentIndices(slots);
                }
            }
        }
        if (slots.isEmpty()) {
            sections.remove(sectionKey);
        }
    }

    public boolean hasSections() {
        return !sections.isEmpty();
    }

    /**
     * Must run before the frame's addVisible calls, or the lists keep the previous frame's
     * entries.
     */
    void resetBatches() {
        for (int i = 0; i < RegionManager.LAYER_COUNT; i++) {
            batchCounts[i].clear();
            batchBaseVertex[i].clear();
        }
        batchIndexOffset.clear();
    }

    /** Добавляет секцию в списки отрисовки текущего кадра. */
    void addVisible(long sectionKey) {
        SectionSlots slots = sections.get(sectionKey);
        if (slots == null) {
            return;
        }
        for (int layer = 0; layer < RegionManager.LAYER_COUNT; layer++) {
            int offset = slots.byteOffset[layer];
            if (offset < 0) {
                continue;
            }
            RegionArena arena = arenas[layer];
            if (arena == null) {
                continue;
            }
            // A translucent chunk with no index block is skipped entirely, which keeps
            // batchIndexOffset the same length as the translucent batchCounts.
            if (layer == RegionManager.TRANSLUCENT_LAYER_INDEX) {
                if (slots.translucentIndexOffset < 0) {
                    continue;
                }
                batchIndexOffset.add(slots.translucentIndexOffset);
            }
            batchCounts[layer].add(slots.indexCount[layer]);
            // Base vertex is the byte offset divided by the vertex stride; offset 2800 with stride
            // 28 gives vertex 100.
            batchBaseVertex[layer].add(offset / arena.getStride());
        }
    }

    public IntArrayList getBatchCounts(int layerIndex) {
        return batchCounts[layerIndex];
    }

    public IntArrayList getBatchBaseVertex(int layerIndex) {
        return batchBaseVertex[layerIndex];
    }

    /** Байтовые смещения индексных блоков для полупрозрачного прохода. */
    public IntArrayList getBatchIndexOffset() {
        return batchIndexOffset;
    }

    /**
     * Pairs any pending compaction request with compactionDone, then closes and nulls all arenas;
     * a later store would recreate them lazily.
     */
    void close() {
        if (compactionPending) {
            compactionPending = false;
            RegionManager.compactionDone();
        }
        for (int i = 0; i < arenas.length; i++) {
            if (arenas[i] != null) {
                arenas[i].close();
                arenas[i] = null;
            }
        }
        if (translucentIndices != null) {
            translucentIndices.close();
            translucentIndices = null;
        }
        sections.clear();
        resetBatches();
    }
}
