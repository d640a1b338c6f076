package com.quarovex.mixin;

import com.mojang.datafixers.util.Either;
import com.quarovex.profile.ChunkProfiler;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.class_2791;
import net.minecraft.class_2794;
import net.minecraft.class_2806;
import net.minecraft.class_3193;
import net.minecraft.class_3218;
import net.minecraft.class_3227;
import net.minecraft.class_3485;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Instruments generation/load tasks by status.
 */
@Mixin(class_2806.class)
public abstract class ChunkStatusMixin {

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
        if (!ChunkProfiler.isRecording()) return;
        String status = this.toString();
        long start = System.nanoTime();
        ((CompletableFuture) cir.getReturnValue()).whenComplete((BiConsumer<Either, Throwable>) (result, error) ->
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
        if (!ChunkProfiler.isRecording()) return;
        String status = this.toString();
        long start = System.nanoTime();
        ((CompletableFuture) cir.getReturnValue()).whenComplete((BiConsumer<Either, Throwable>) (result, error) ->
            ChunkProfiler.recordLoad(status, System.nanoTime() - start)
        );
    }
}
