package com.quarovex.render.region;

import it.unimi.dsi.fastutil.longs.LongArrayList;

/** First-fit free-list allocator over one offset space, growing via highWater. */
final class SubAllocator {
    /** Free blocks packed as (offset << 32) | length, sorted by offset for adjacent merging. */
    private final LongArrayList freeBlocks = new LongArrayList();
    /**
     * Must be positive; align divides by it.
     */
    private final int alignment;
    private int highWater;
    private int allocated;

    SubAllocator(int alignment) {
        this.alignment = alignment;
    }

    int align(int bytes) {
        // Rounds up to a multiple. With alignment 16: 10 becomes 16, and 32 stays 32.
        int remainder = bytes % alignment;
        return remainder == 0 ? bytes : bytes + (alignment - remainder);
    }

    int getHighWater() {
        return highWater;
    }

    int getAllocated() {
        return allocated;
    }

    /** Bytes below high-water held by free blocks. */
    int getWastedBytes() {
        return highWater - allocated;
    }

    boolean isEmpty() {
        return allocated == 0;
    }

    /** First fitting free block, else growth at high-water; returns the byte offset, aligned. */
    int allocate(int bytes) {
        int size = align(bytes);
        // The allocation takes the front of the first block that fits. The remainder keeps its
        // list index, so offset order holds.
        for (int i = 0; i < freeBlocks.size(); i++) {
            long block = freeBlocks.getLong(i);
            int offset = offsetOf(block);
            int length = lengthOf(block);
            if (length < size) continue;
            if (length == size) {
                freeBlocks.removeLong(i);
            } else {
                freeBlocks.set(i, pack(offset + size, length - size));
            }
            allocated += size;
            return offset;
        }
        // Growth is unbounded here. The caller must make sure the backing storage covers
        // highWater.
        int offset = highWater;
        highWater += size;
        allocated += size;
        return offset;
    }

    /** Return one allocation to the free list and trim free space when it reaches the high-water. */
    void free(int offset, int bytes) {
        int size = align(bytes);
        // Offsets and sizes are not checked, so freeing a block twice corrupts the counts.
        allocated -= size;
        int index = 0;
        while (index < freeBlocks.size() && offsetOf(freeBlocks.getLong(index)) < offset) index++;
        freeBlocks.add(index, pack(offset, size));
        mergeAt(index);
        if (index > 0) mergeAt(index - 1);
        trimTail();
    }

    /** Empty the free list and count everything below newHighWater as allocated. */
    void reset(int newHighWater) {
        freeBlocks.clear();
        highWater = newHighWater;
        // Used after packing live data: everything below newHighWater counts as live, with no
        // holes.
        allocated = newHighWater;
    }

    void clear() {
        freeBlocks.clear();
        highWater = 0;
        allocated = 0;
    }

    private void mergeAt(int index) {
        if (index < 0 || index + 1 >= freeBlocks.size()) return;
        long current = freeBlocks.getLong(index);
        long next = freeBlocks.getLong(index + 1);
        if (offsetOf(current) + lengthOf(current) == offsetOf(next)) {
            freeBlocks.set(index, pack(offsetOf(current), lengthOf(current) + lengthOf(next)));
            freeBlocks.removeLong(index + 1);
        }
    }

    private void trimTail() {
        if (freeBlocks.isEmpty()) return;
        int last = freeBlocks.size() - 1;
        long block = freeBlocks.getLong(last);
        if (offsetOf(block) + lengthOf(block) == highWater) {
            highWater = offsetOf(block);
            freeBlocks.removeLong(last);
        }
    }

    private static long pack(int offset, int length) {
        // The mask stops a negative length from sign-extending into the offset bits.
        return ((long) offset << 32) | (length & 0xFFFFFFFFL);
    }

    private static int offsetOf(long block) {
        return (int) (block >>> 32);
    }

    private static int lengthOf(long block) {
        return (int) block;
    }
}
