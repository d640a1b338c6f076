/*
 * Cancels a block entity's render at its head when culling is on, the visible set is ready and the
 * entity's block position lies in a section outside that set; every skip is counted.
 */
package com.quarovex.mixin.client;

import com.quarovex.config.QuarovexConfig;
import com.quarovex.render.QuarovexStats;
import com.quarovex.render.VisibleSections;

import net.minecraft.class_2338;
import net.minecraft.class_2586;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_824;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Skips block entities whose section is not in the visible set. */
@Mixin(class_824.class)
public abstract class BlockEntityRenderDispatcherMixin {

    @Inject(
            method = "render(Lnet/minecraft/block/entity/BlockEntity;FLnet/minecraft/client/util/math/MatrixStack;Lnet/minecraft/client/render/VertexConsumerProvider;)V",
            at = @At("HEAD"),
            cancellable = true
    )
    private void quarovex$cullBlockEntity(class_2586 blockEntity, float tickDelta, class_4587 matrices,
                                        class_4597 vertexConsumers, CallbackInfo ci) {
        // With culling off or the visible set not yet built, nothing is hidden and the game
        // renders as usual.
        if (!QuarovexConfig.blockEntityCullingActive() || !VisibleSections.isReady()) {
            return;
        }
        class_2338 pos = blockEntity.method_11016();
        if (!VisibleSections.isSectionVisible(pos.method_10263(), pos.method_10264(), pos.method_10260())) {
            QuarovexStats.blockEntityCulled();
            // Cancelling at HEAD returns before the game's render body runs, so the culled entity
            // draws nothing for this call.
            ci.cancel();
        }
    }
}
