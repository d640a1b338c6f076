/*
 * Wraps class_6568.create and fill each in a begin/end pair of ChunkProfiler calls, so setup and
 * fill durations are measured between those calls, and counts every sampleBlockState call at its
 * head. No hook here checks whether recording is on, so every call reaches ChunkProfiler, which
 * decides what to keep.
 */
package com.quarovex.mixin;

import com.quarovex.profile.ChunkProfiler;

import net.minecraft.class_2680;
import net.minecraft.class_6568;
import net.minecraft.class_6910;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Times noise sampler setup and noise fills, and counts block-state samples.
 */
@Mixin(class_6568.class)
public abstract class ChunkNoiseSamplerMixin {

    /**
     * Static because create is static; the matching endNoiseSetup runs at each return point of
     * create.
     */
    @Inject(method = "create", at = @At("HEAD"))
    private static void quarovex$beginSetup(CallbackInfoReturnable<class_6568> cir) {
        ChunkProfiler.beginNoiseSetup();
    }

    @Inject(method = "create", at = @At("RETURN"))
    private static void quarovex$endSetup(CallbackInfoReturnable<class_6568> cir) {
        ChunkProfiler.endNoiseSetup();
    }

    /**
     * The fill hooks run on the instance, so they pair per call on the calling thread.
     */
    @Inject(method = "fill", at = @At("HEAD"))
    private void quarovex$beginFill(double[] buffer, class_6910 function, CallbackInfo ci) {
        ChunkProfiler.beginNoiseFill();
    }

    @Inject(method = "fill", at = @At("RETURN"))
    private void quarovex$endFill(double[] buffer, class_6910 function, CallbackInfo ci) {
        ChunkProfiler.endNoiseFill();
    }

    /**
     * Counting at HEAD counts each call once, whichever branch inside the method returns.
     */
    @Inject(method = "sampleBlockState", at = @At("HEAD"))
    private void quarovex$countBlockState(CallbackInfoReturnable<class_2680> cir) {
        ChunkProfiler.countBlockState();
    }
}
