/*
 * Brackets the noise population call with a profiler start at its head and a stop at its return,
 * so the measured span covers the whole call for one chunk.
 */
package com.quarovex.mixin;

import com.quarovex.profile.ChunkProfiler;

import net.minecraft.class_2791;
import net.minecraft.class_3754;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Times the noise stage of one chunk as a whole. */
@Mixin(class_3754.class)
public abstract class NoiseChunkGeneratorMixin {

    /**
     * Both hooks name the same full descriptor, so they bind to this one overload; changing one
     * without the other would unpair the begin and end calls.
     */
    @Inject(
            method = "populateNoise(Lnet/minecraft/world/gen/chunk/Blender;Lnet/minecraft/world/gen/StructureAccessor;Lnet/minecraft/world/gen/noise/NoiseConfig;Lnet/minecraft/world/chunk/Chunk;II)Lnet/minecraft/world/chunk/Chunk;",
            at = @At("HEAD")
    )
    private void quarovex$beginNoise(CallbackInfoReturnable<class_2791> cir) {
        ChunkProfiler.beginNoiseTotal();
    }

    /**
     * RETURN matches each return instruction, so the end call runs on every normal exit; an
     * exception thrown from the method skips it.
     */
    @Inject(
            method = "populateNoise(Lnet/minecraft/world/gen/chunk/Blender;Lnet/minecraft/world/gen/StructureAccessor;Lnet/minecraft/world/gen/noise/NoiseConfig;Lnet/minecraft/world/chunk/Chunk;II)Lnet/minecraft/world/chunk/Chunk;",
            at = @At("RETURN")
    )
    private void quarovex$endNoise(CallbackInfoReturnable<class_2791> cir) {
        ChunkProfiler.endNoiseTotal();
    }
}
