/*
 * Runs at the head of the player removal method, before the game's own removal code, and passes
 * the player's method_5667 value to pregeneration.
 */
package com.quarovex.mixin;

import com.quarovex.world.ChunkPregenerator;

import net.minecraft.class_3222;
import net.minecraft.class_3324;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Drops a leaving player's pregeneration cursor. */
@Mixin(class_3324.class)
public abstract class PlayerManagerMixin {

    @Inject(method = "remove", at = @At("HEAD"))
    private void quarovex$onPlayerLeave(class_3222 player, CallbackInfo ci) {
        ChunkPregenerator.onPlayerLeave(player.method_5667());
    }
}
