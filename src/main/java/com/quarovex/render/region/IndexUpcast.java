package com.quarovex.render.region;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.minecraft.class_293;

import org.lwjgl.system.MemoryUtil;

/**
 * Rewrites unsigned-short index buffers as {@code GL_UNSIGNED_INT} indices.
 *
 * <p>Region draws address more vertices than a 16-bit index can, so 16-bit
 * index segments are widened; 32-bit input passes through untouched. The
 * result lives in a shared scratch buffer that is reused on the next call.</p>
 */
final class IndexUpcast {
    private static ByteBuffer scratch;

    private IndexUpcast() {
    }

    /** Returns the buffer as-is for {@code INT} input, else a widened copy. */
    static ByteBuffer to32Bit(ByteBuffer source, class_293.class_5595 type, int indexCount) {
        // 32-bit input is returned as the same buffer, not copied.
        if (type == class_293.class_5595.field_27373) {
            return source;
        }
        int neededBytes = indexCount * 4;
        if (scratch == null || scratch.capacity() < neededBytes) {
            if (scratch != null) {
                MemoryUtil.memFree(scratch);
            }
            // At least 64 KiB so small requests don't reallocate repeatedly. The scratch buffer
            // only grows and is not freed here.
            scratch = MemoryUtil.memAlloc(Math.max(neededBytes, 65536)).order(ByteOrder.nativeOrder());
        }
        scratch.clear();
        // duplicate leaves the source's position, limit and byte order unchanged; all reads are
        // absolute.
        ByteBuffer in = source.duplicate().order(ByteOrder.nativeOrder());
        for (int i = 0; i < indexCount; i++) {
            // The mask reads the short as unsigned: 0xFFFF becomes 65535, not -1.
            scratch.putInt(i * 4, in.getShort(i * 2) & 0xFFFF);
        }
        scratch.limit(neededBytes).position(0);
        return scratch;
    }
}
