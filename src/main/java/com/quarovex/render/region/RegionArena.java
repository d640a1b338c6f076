package com.quarovex.render.region;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.quarovex.config.QuarovexConfig;

import java.nio.ByteBuffer;

import net.minecraft.class_293;

import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL31;

/**
 * One large region-owned vertex buffer with its own vertex array.
 *
 * <p>Sections of a render region are packed into the arena by the
 * {@link SubAllocator}. Every section of a region shares this single
 * vertex-array binding, so the region is bound once via
 * {@link #bindForDraw()}.</p>
 */
public final class RegionArena implements AutoCloseable {
    private final SubAllocator allocator;
    private final class_293 format;
    private final int stride;

    private int bufferId;
    private int vaoId;
    private int capacity; // bytes
    private boolean vertexStateDirty = true;

    /** Staging buffer for the compaction pass. */
    private int repackBufferId;
    private int repackCapacity;

    public RegionArena(class_293 format, int initialBytes) {
        RenderSystem.assertOnRenderThread();
        this.format = format;
        this.stride = format.method_1362();
        this.allocator = new SubAllocator(stride);

        // The buffer holds at least 1024 vertices, so with a 28-byte stride the minimum is 28672
        // bytes before alignment.
        this.capacity = allocator.align(Math.max(initialBytes, stride * 1024));
        this.bufferId = GlStateManager._glGenBuffers();
        this.vaoId = GlStateManager._glGenVertexArrays();

        GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, bufferId);
        // Storage is reserved without data; sections fill it later through upload.
        GlStateManager._glBufferData(GL15.GL_ARRAY_BUFFER, capacity, GL15.GL_STATIC_DRAW);
        GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
    }

    public int getVaoId() {
        return vaoId;
    }

    public int getStride() {
        return stride;
    }

    /** Allocates space for a section's terrain, growing the buffer if needed. */
    public int allocate(int bytes) {
        RenderSystem.assertOnRenderThread();
        int offset = allocator.allocate(bytes);
        // The allocator can hand out offsets past the GL buffer's end, so the buffer is grown
        // before any upload to that offset.
        if (allocator.getHighWater() > capacity) {
            grow(allocator.getHighWater());
        }
        return offset;
    }

    public void free(int offset, int bytes) {
        RenderSystem.assertOnRenderThread();
        allocator.free(offset, bytes);
    }

    /** Uploads a section's vertex bytes at the allocated offset. */
    public void upload(int offset, ByteBuffer data) {
        RenderSystem.assertOnRenderThread();
        GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, bufferId);
        GL15.glBufferSubData(GL15.GL_ARRAY_BUFFER, offset, data);
        GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
    }

    /**
     * Capacity doubles until it covers the request: 64 KiB growing to fit 200 KiB becomes 256 KiB.
     */
    private void grow(int minCapacity) {
        int newCapacity = capacity;
        while (newCapacity < minCapacity) {
            newCapacity <<= 1;
        }

        int newBuffer = GlStateManager._glGenBuffers();
        GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, newBuffer);
        GlStateManager._glBufferData(GL15.GL_ARRAY_BUFFER, newCapacity, GL15.GL_STATIC_DRAW);
        GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);

        // Old contents are copied to the same offsets, so every offset already handed out stays
        // valid.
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
        vertexStateDirty = true; // buffer id changed; re-record VAO state before next draw
    }

    /**
     * Binds the arena for a draw call. The array-buffer binding and vertex
     * attribute configuration are recorded into the VAO once (and re-recorded
     * after the buffer changes); otherwise a bind is a single {@code glBindVertexArray}.
     */
    public void bindForDraw() {
        RenderSystem.assertOnRenderThread();
        GlStateManager._glBindVertexArray(vaoId);
        // The VAO captures the array-buffer binding along with the attribute pointers, so both
        // must be recorded again after the buffer id changes.
        if (vertexStateDirty) {
            GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, bufferId);
            format.method_22649();
            vertexStateDirty = false;
        }
    }

    public boolean isEmpty() {
        return allocator.isEmpty();
    }

    public int getWastedBytes() {
        return allocator.getWastedBytes();
    }

    /**
     * True when the holes are worth reclaiming: more than 512 KiB wasted and
     * more than half of the high-water mark. Always false when compaction is
     * disabled in config (the arena then only grows).
     */
    public boolean needsCompaction() {
        if (!QuarovexConfig.arenaCompaction) {
            return false;
        }
        int wasted = getWastedBytes();
        // Example: 600 KiB wasted against a 1 MiB high-water mark compacts; against 2 MiB it does
        // not.
        return wasted > (512 * 1024) && wasted > allocator.getHighWater() / 2;
    }

    /**
     * Starts a compacting repack into a fresh buffer sized for the live bytes.
     * The caller copies each live block via {@link #repackBlock} and then calls
     * {@link #endRepack(int)} with the new high-water mark.
     */
    public void beginRepack(int neededBytes) {
        RenderSystem.assertOnRenderThread();
        // Uses the same 1024-vertex floor as the constructor.
        int newCapacity = allocator.align(Math.max(neededBytes, stride * 1024));
        this.repackBufferId = GlStateManager._glGenBuffers();
        GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, repackBufferId);
        GlStateManager._glBufferData(GL15.GL_ARRAY_BUFFER, newCapacity, GL15.GL_STATIC_DRAW);
        GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
        this.repackCapacity = newCapacity;
    }

    /** Copies one live block from its old offset into the repack buffer. */
    public void repackBlock(int fromOffset, int toOffset, int bytes) {
        // Without a preceding beginRepack this does nothing.
        if (repackBufferId == 0 || bytes <= 0) {
            return;
        }
        GL15.glBindBuffer(GL31.GL_COPY_READ_BUFFER, bufferId);
        GL15.glBindBuffer(GL31.GL_COPY_WRITE_BUFFER, repackBufferId);
        GL31.glCopyBufferSubData(GL31.GL_COPY_READ_BUFFER, GL31.GL_COPY_WRITE_BUFFER, fromOffset, toOffset, bytes);
        GL15.glBindBuffer(GL31.GL_COPY_READ_BUFFER, 0);
        GL15.glBindBuffer(GL31.GL_COPY_WRITE_BUFFER, 0);
    }

    /** Swaps the compacted buffer in, dropping all holes. */
    public void endRepack(int newHighWater) {
        RenderSystem.assertOnRenderThread();
        if (repackBufferId == 0) {
            return;
        }
        // The old buffer is deleted only here because repackBlock reads from it; ending the repack
        // before all blocks are copied loses their data.
        GlStateManager._glDeleteBuffers(bufferId);
        bufferId = repackBufferId;
        capacity = repackCapacity;
        repackBufferId = 0;
        repackCapacity = 0;
        // The caller must have laid out the live blocks contiguously below newHighWater, since all
        // holes are forgotten.
        allocator.reset(newHighWater);
        vertexStateDirty = true; // buffer id changed; re-record VAO state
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
        if (vaoId != 0) {
            GlStateManager._glDeleteVertexArrays(vaoId);
            vaoId = 0;
        }
        if (repackBufferId != 0) {
            GlStateManager._glDeleteBuffers(repackBufferId);
            repackBufferId = 0;
        }
        allocator.clear();
        capacity = 0;
    }
}
