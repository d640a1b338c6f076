/*
 * Every fifth tick of class_3898 while ChunkProfiler is recording, counts the holders from
 * method_17264 at level 33 or below, and how many of those have a status other than
 * class_2806.field_12803. It passes both counts to ChunkProfiler.recordBacklog.
 */
package com.quarovex.mixin;

import com.quarovex.profile.ChunkProfiler;

import java.util.function.BooleanSupplier;

import net.minecraft.class_2806;
import net.minecraft.class_3193;
import net.minecraft.class_3898;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Samples the live chunk-task queue size once every 5 ticks while recording,
 * by walking the map of in-progress chunk holders.
 */
@Mixin(class_3898.class)
public abstract class ChunkBacklogMixin {

    @Shadow
    protected abstract Iterable<class_3193> method_17264();

    /**
     * Counts ticks since the last sample. It only advances while recording, so a paused recording
     * keeps its partial count.
     */
    @Unique
    private int quarovex$tickCounter;

    @Inject(method = "tick(Ljava/util/function/BooleanSupplier;)V", at = @At("TAIL"))
    private void quarovex$sampleBacklog(BooleanSupplier shouldKeepTicking, CallbackInfo ci) {
        if (!ChunkProfiler.isRecording()) return;
        // Pre-increment means the call that reaches 5 samples and resets, so samples fall on every
        // fifth recorded tick: 5, 10, 15.
        if (++quarovex$tickCounter < 5) return;
        quarovex$tickCounter = 0;

        int wanted = 0;
        int pending = 0;
        for (class_3193 holder : method_17264()) {
            int level = holder.method_14005();
            // holders above level 33 are not wanted loaded
            if (level > 33) continue;
            wanted++;
            class_2806 status = holder.method_23270();
            // pending is only incremented after wanted is, so pending never exceeds wanted.
            if (status != class_2806.field_12803) pending++;
        }
        ChunkProfiler.recordBacklog(wanted, pending);
    }
}
