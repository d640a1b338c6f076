/*
 * Ties the mod to two server lifecycle points: the end of every tick, after the game's own work
 * for that tick is done, and the start of shutdown, before the game's own shutdown steps.
 */
package com.quarovex.mixin;

import com.quarovex.profile.ChunkProfiler;
import com.quarovex.world.ChunkPregenerator;

import java.util.function.BooleanSupplier;

import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Samples the worker pool and runs chunk pregeneration once per server tick; resets it on shutdown. */
@Mixin(MinecraftServer.class)
public abstract class MinecraftServerMixin {

    @Inject(method = "tick", at = @At("TAIL"))
    private void quarovex$afterTick(BooleanSupplier shouldKeepTicking, CallbackInfo ci) {
        ChunkProfiler.sampleServer();
        // The cast through Object lets the mixin, which does not extend the server type, pass its
        // woven this where a server is expected.
        ChunkPregenerator.tick((MinecraftServer) (Object) this);
    }

    @Inject(method = "shutdown", at = @At("HEAD"))
    private void quarovex$onShutdown(CallbackInfo ci) {
        ChunkPregenerator.reset();
    }
}
