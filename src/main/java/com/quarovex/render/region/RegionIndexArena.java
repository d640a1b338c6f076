/*
 * Keeps a growable GPU buffer of 32-bit indices whose byte ranges are handed out by a
 * SubAllocator. allocate takes an offset and, if the allocator's high-water mark passes capacity,
 * doubles the buffer and copies the used prefix across, so earlier offsets stay valid. Uploads and
 * growth use the copy targets, and only bindForDraw touches the element-array binding. It skips
 * the bind until grow, close or invalidateBinding marks it dirty again.
 */
package com.quarovex.render.region;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;

import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL31;

/**
 * A growable buffer of 32-bit indices, packed by a {@link SubAllocator}.
 *
 * <p>Uploads and growth go through the copy-write target so the element-array
 * binding is only touched by {@link #bindForDraw()}.</p>
 */
public final class RegionIndexArena implements AutoCloseable {
    public static final int INDEX_BYTES = Integer.BYTES;

    /**
     * Aligning to 4 bytes keeps every offset on a whole index.
     */
    private final SubAllocator allocator = new SubAllocator(INDEX_BYTES);
    private int bufferId;
    private int capacity;
    private boolean bindingDirty = true;

    public RegionIndexArena(int initialBytes) {
        RenderSystem.assertOnRenderThread();
        // At least 4096 bytes, which is 1024 indices.
        this.capacity = allocator.align(Math.max(initialBytes, 4096));
        this.bufferId = GlStateManager._glGenBuffers();
        GlStateManager._glBindBuffer(GL31.GL_COPY_WRITE_BUFFER, bufferId);
        GlStateManager._glBufferData(GL31.GL_COPY_WRITE_BUFFER, capacity, GL15.GL_STATIC_DRAW);
        GlStateManager._glBindBuffer(GL31.GL_COPY_WRITE_BUFFER, 0);
    }

    public int allocate(int bytes) {
        RenderSystem.assertOnRenderThread();
        int offset = allocator.allocate(bytes);
        if (allocator.getHighWater() > capacity) {
            grow(allocator.getHighWater());
        }
        return offset;
    }

    public void free(int offset, int bytes) {
        RenderSystem.assertOnRenderThread();
        allocator.free(offset, bytes);
    }

    public void upload(int offset, ByteBuffer data) {
        RenderSystem.assertOnRenderThread();
        GlStateManager._glBindBuffer(GL31.GL_COPY_WRITE_BUFFER, bufferId);
        GL15.glBufferSubData(GL31.GL_COPY_WRITE_BUFFER, offset, data);
        GlStateManager._glBindBuffer(GL31.GL_COPY_WRITE_BUFFER, 0);
    }

    public void bindForDraw() {
        RenderSystem.assertOnRenderThread();
        // GL keeps the element-array binding in the bound vertex array, so callers must call
        // invalidateBinding after binding another one or the skipped bind leaves a stale buffer.
        if (bindingDirty) {
            GlStateManager._glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, bufferId);
            bindingDirty = false;
        }
    }

    public void invalidateBinding() {
        bindingDirty = true;
    }

    private void grow(int minCapacity) {
        int newCapacity = capacity;
        // Doubling example: capacity 4096 and high water 9000 go to 8192, then 16384.
        while (newCapacity < minCapacity) {
            newCapacity <<= 1;
        }
        int newBuffer = GlStateManager._glGenBuffers();
        GlStateManager._glBindBuffer(GL31.GL_COPY_WRITE_BUFFER, newBuffer);
        GlStateManager._glBufferData(GL31.GL_COPY_WRITE_BUFFER, newCapacity, GL15.GL_STATIC_DRAW);
        GlStateManager._glBindBuffer(GL31.GL_COPY_WRITE_BUFFER, 0);

        // Bytes above the old capacity were never stored, so only the lower of the two is copied.
        int copied = Math.min(capacity, allocator.getHighWater());
        if (copied > 0) {
            GL15.glBindBuffer(GL31.GL_COPY_READ_BUFFER, bufferId);
            GL15.glBindBuffer(GL31.GL_COPY_WRITE_BUFFER, newBuffer);
            GL31.glCopyBufferSubData(GL31.GL_COPY_READ_BUFFER, GL31.GL_COPY_WRITE_BUFFER, 0, 0, copied);
            GL15.glBindBuffer(GL31.GL_COPY_READ_BUFFER, 0);
            GL15.glBindBuffer(GL31.GL_COPY_WRITE_BUFFER, 0);
        }
        GlStateManager._glDeleteBuffers(bufferId);
        bufferId = newBuffer;
        capacity = newCapacity;
        // The buffer id changed, so the next bindForDraw must bind again.
        bindingDirty = true;
    }

    public int getCapacity() {
        return capacity;
    }

    @Override
    public void close() {
        RenderSystem.assertOnRenderThread();
        if (bufferId != 0) {
            GlStateManager._glDeleteBuffers(bufferId);
            bufferId = 0;
        }
        allocator.clear();
        capacity = 0;
        bindingDirty = true;
    }
}
