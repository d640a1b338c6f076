/*
 * Checks each outgoing chat command at the head of its send method and cancels the send whenever
 * QuarovexCommand.handle returns true; any other command goes on to the server. After the game
 * processes a received command tree, the mod's tree is added to field_3696 for suggestions.
 */
package com.quarovex.mixin.client;

import com.mojang.brigadier.CommandDispatcher;
import com.quarovex.command.QuarovexCommand;

import net.minecraft.class_2172;
import net.minecraft.class_634;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Handles /quarovex on the client instead of sending it to the server, and adds its tree to the
 * command suggestions.
 */
@Mixin(class_634.class)
public abstract class ClientPlayNetworkHandlerMixin {

    @Shadow
    private CommandDispatcher<class_2172> field_3696;

    @Inject(method = "sendChatCommand", at = @At("HEAD"), cancellable = true)
    private void quarovex$handleCommand(String command, CallbackInfo ci) {
        if (QuarovexCommand.handle(command)) {
            ci.cancel();
        }
    }

    @Inject(method = "onCommandTree", at = @At("TAIL"))
    private void quarovex$registerSuggestions(CallbackInfo ci) {
        // Runs at TAIL, after the game's own handling of the received tree.
        QuarovexCommand.registerSuggestions(field_3696);
    }
}
