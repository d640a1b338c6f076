/*
 * Times each render call of the rebuild task that starts while ChunkProfiler is recording, and
 * reports the elapsed nanoseconds through recordMeshBuild.
 */
package com.quarovex.mixin.client;

import com.quarovex.profile.ChunkProfiler;

import net.minecraft.class_750;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Times client-side mesh builds while recording. */
@Mixin(targets = "net.minecraft.client.render.chunk.ChunkBuilder$BuiltChunk$RebuildTask")
public abstract class RebuildTaskMixin {

    /**
     * Start time of the current render on this task object; zero means no measurement is pending.
     */
    @Unique
    private long quarovex$startNanos;

    @Inject(method = "render", at = @At("HEAD"))
    private void quarovex$beginRender(float cameraX, float cameraY, float cameraZ, class_750 storage, CallbackInfoReturnable<?> cir) {
        quarovex$startNanos = ChunkProfiler.isRecording() ? System.nanoTime() : 0L;
    }

    @Inject(method = "render", at = @At("RETURN"))
    private void quarovex$endRender(float cameraX, float cameraY, float cameraZ, class_750 storage, CallbackInfoReturnable<?> cir) {
        // Recording is not rechecked here, so a call that began while recording is still reported
        // if recording stopped during it.
        if (quarovex$startNanos != 0) {
            ChunkProfiler.recordMeshBuild(System.nanoTime() - quarovex$startNanos);
            // Clearing it keeps a later return that had no timed entry from reporting a stale
            // duration.
            quarovex$startNanos = 0L;
        }
    }
}
