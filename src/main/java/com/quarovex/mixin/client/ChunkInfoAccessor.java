/*
 * Mixin generates the getter at load time; quarovex$getChunk returns the chunk field of a
 * WorldRenderer$ChunkInfo entry.
 */
package com.quarovex.mixin.client;

import net.minecraft.class_846;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** The built chunk behind a WorldRenderer$ChunkInfo entry. */
@Mixin(targets = "net.minecraft.client.render.WorldRenderer$ChunkInfo")
public interface ChunkInfoAccessor {
    @Accessor("chunk")
    class_846.class_851 quarovex$getChunk();
}
