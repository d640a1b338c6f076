/*
 * Replaces the executor given to the chunk builder's constructor with the mod's mesh pool, and on
 * each upload call reports the build count in field_20992 and the upload queue length before
 * either letting the game upload or draining the queue itself under the budget. Stopping the
 * builder shuts the pool down.
 */
package com.quarovex.mixin.client;

import com.quarovex.config.QuarovexConfig;
import com.quarovex.profile.ChunkProfiler;
import com.quarovex.render.ChunkUploadBudget;
import com.quarovex.render.ClientChunkLoad;
import com.quarovex.render.MeshWorkerPool;

import java.util.Queue;
import java.util.concurrent.Executor;

import net.minecraft.class_846;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Gives the chunk builder the mod's mesh threads, publishes its queues each frame and runs the
 * uploads under the frame budget.
 */
@Mixin(class_846.class)
public abstract class ChunkBuilderMixin {

    @Shadow
    @Final
    private Queue<Runnable> field_4443;

    @Shadow
    private volatile int field_20992;

    /**
     * With argsOnly at HEAD the Executor parameter is rewritten before the constructor body reads
     * it, so the builder keeps what MeshWorkerPool.get returns.
     */
    @ModifyVariable(method = "<init>", at = @At("HEAD"), argsOnly = true)
    private static Executor quarovex$useMeshPool(Executor executor) {
        return MeshWorkerPool.get(executor);
    }

    @Inject(method = "upload", at = @At("HEAD"), cancellable = true)
    private void quarovex$budgetUploads(CallbackInfo ci) {
        int builds = field_20992;
        int uploads = field_4443.size();
        ClientChunkLoad.publish(builds, uploads);
        ChunkProfiler.sampleClient(builds, uploads);
        // When the budget is active the queue is drained here and the game's upload is cancelled,
        // so queued tasks are not run by both.
        if (QuarovexConfig.chunkUploadBudgetActive()) {
            ChunkUploadBudget.drain(field_4443);
            ci.cancel();
        }
    }

    @Inject(method = "stop", at = @At("TAIL"))
    private void quarovex$stopMeshPool(CallbackInfo ci) {
        MeshWorkerPool.shutdown();
    }
}
