/*
 * Measures how long the futures returned by runGenerationTask and runLoadTask take, from method
 * entry until the future completes, and reports the time keyed by this class_2806 instance's
 * toString. The HEAD hook stores a start time in a thread-local, and the RETURN hooks read it back
 * on the same thread. The RETURN hooks then attach a whenComplete callback that calls
 * recordGeneration or recordLoad.
 */
package com.quarovex.mixin;

import com.mojang.datafixers.util.Either;
import com.quarovex.profile.ChunkProfiler;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Function;

import net.minecraft.class_2791;
import net.minecraft.class_2794;
import net.minecraft.class_2806;
import net.minecraft.class_3193;
import net.minecraft.class_3218;
import net.minecraft.class_3227;
import net.minecraft.class_3485;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Instruments generation/load tasks by status.
 */
@Mixin(class_2806.class)
public abstract class ChunkStatusMixin {

    /** Per thread: one status object serves every worker, and a task may finish inside its own method. */
    @Unique
    private static final ThreadLocal<Long> quarovex$startNanos = ThreadLocal.withInitial(() -> 0L);

    /**
     * A stored zero means recording was off at entry, which lets the RETURN hooks skip tasks that
     * began before recording started.
     */
    @Inject(method = {"runGenerationTask", "runLoadTask"}, at = @At("HEAD"))
    private void quarovex$beginTask(CallbackInfoReturnable<?> cir) {
        quarovex$startNanos.set(ChunkProfiler.isRecording() ? System.nanoTime() : 0L);
    }

    @Inject(method = "runGenerationTask", at = @At("RETURN"))
    private void quarovex$profileGeneration(
        Executor executor,
        class_3218 world,
        class_2794 generator,
        class_3485 structureTemplateManager,
        class_3227 lightingProvider,
        Function<class_2791, CompletableFuture<Either<class_2791, class_3193.class_3724>>> function,
        List<class_2791> chunks,
        CallbackInfoReturnable<CompletableFuture<Either<class_2791, class_3193.class_3724>>> cir
    ) {
        long start = quarovex$startNanos.get();
        // Recording is checked again because it may have stopped between entry and return.
        if (start == 0L || !ChunkProfiler.isRecording()) return;
        // Captured now so the callback, which runs on whichever thread completes the future, needs
        // nothing from this instance.
        String status = this.toString();
        // whenComplete runs on both success and failure, so failed tasks are timed too. The span
        // includes async work: entry at 1,000 ns and completion at 9,000 ns records 8,000 ns.
        cir.getReturnValue().whenComplete((result, error) ->
            ChunkProfiler.recordGeneration(status, System.nanoTime() - start)
        );
    }

    @Inject(method = "runLoadTask", at = @At("RETURN"))
    private void quarovex$profileLoad(
        class_3218 world,
        class_3485 structureTemplateManager,
        class_3227 lightingProvider,
        Function<class_2791, CompletableFuture<Either<class_2791, class_3193.class_3724>>> function,
        class_2791 chunk,
        CallbackInfoReturnable<CompletableFuture<Either<class_2791, class_3193.class_3724>>> cir
    ) {
        long start = quarovex$startNanos.get();
        if (start == 0L || !ChunkProfiler.isRecording()) return;
        String status = this.toString();
        // Same timing as generation, reported through recordLoad with the same status key.
        cir.getReturnValue().whenComplete((result, error) ->
            ChunkProfiler.recordLoad(status, System.nanoTime() - start)
        );
    }
}
