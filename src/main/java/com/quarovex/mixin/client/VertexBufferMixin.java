/*
 * Remembers, for each vertex buffer, the terrain section coordinates and layer index it is given
 * through TerrainBufferSlot, then checks them at the head of upload. When region batching is
 * active and RegionManager manages that layer, the data goes to RegionManager and vanilla's upload
 * is cancelled. Solid layers are rebased and uploaded. Translucent layers also send their indices,
 * or send only indices when comp_754 is set. Every rerouted path calls method_43585 on the buffer
 * before cancelling.
 */
package com.quarovex.mixin.client;

import com.quarovex.config.QuarovexConfig;
import com.quarovex.render.region.RegionManager;
import com.quarovex.render.region.TerrainBufferSlot;

import net.minecraft.class_287;
import net.minecraft.class_291;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Remembers each terrain vertex buffer's section coordinates and intercepts uploads for
 * region-managed layers, writing into the shared region buffer instead of the per-section buffer.
 */
@Mixin(class_291.class)
public abstract class VertexBufferMixin implements TerrainBufferSlot {

    @Unique
    private int quarovex$sectionX;

    @Unique
    private int quarovex$sectionY;

    @Unique
    private int quarovex$sectionZ;

    /**
     * Stays -1 until quarovex$setTerrainSlot runs, so a buffer that never got a slot reaches
     * RegionManager.isManaged with -1; the section coordinates stay 0 until then.
     */
    @Unique
    private int quarovex$layerIndex = -1;

    @Override
    public void quarovex$setTerrainSlot(int sectionX, int sectionY, int sectionZ, int layerIndex) {
        this.quarovex$sectionX = sectionX;
        this.quarovex$sectionY = sectionY;
        this.quarovex$sectionZ = sectionZ;
        this.quarovex$layerIndex = layerIndex;
    }

    @Override
    public int quarovex$getSectionX() {
        return quarovex$sectionX;
    }

    @Override
    public int quarovex$getSectionY() {
        return quarovex$sectionY;
    }

    @Override
    public int quarovex$getSectionZ() {
        return quarovex$sectionZ;
    }

    @Override
    public int quarovex$getLayerIndex() {
        return quarovex$layerIndex;
    }

    @Inject(method = "upload", at = @At("HEAD"), cancellable = true)
    private void quarovex$uploadToRegion(class_287.class_7433 buffer, CallbackInfo ci) {
        if (!QuarovexConfig.regionBatchingActive()
                || !RegionManager.isManaged(quarovex$layerIndex)) {
            return;
        }
        class_287.class_4574 params = buffer.method_43583();
        // Computed once because three later branches depend on it.
        boolean translucentLayer = quarovex$layerIndex == RegionManager.TRANSLUCENT_LAYER_INDEX;
        // The upload only goes on when comp_755 differs from translucentLayer: a translucent
        // buffer needs comp_755 false, any other managed layer needs it true.
        if (params.comp_755() == translucentLayer) {
            return; // wrong upload kind for this layer — let vanilla handle it
        }
        // With comp_754 set, non-translucent layers fall back to vanilla, while the translucent
        // layer uploads only its indices.
        if (params.comp_754()) {
            if (!translucentLayer) {
                return;
            }
            try {
                RegionManager.uploadTranslucentIndices(
                        quarovex$sectionX, quarovex$sectionY, quarovex$sectionZ,
                        buffer.method_43582(), params.comp_753(), params.comp_751());
            } finally {
                // In finally so method_43585 runs even when uploadTranslucentIndices throws; the
                // exception still propagates, so ci.cancel is reached only on success.
                buffer.method_43585();
            }
            ci.cancel();
            return;
        }
        try {
            // The rebase runs first on the same comp_749, method_43581 and comp_750 arguments that
            // upload then receives; keep this order.
            RegionManager.rebaseForRegion(quarovex$sectionX, quarovex$sectionY, quarovex$sectionZ,
                    params.comp_749(), buffer.method_43581(), params.comp_750());
            RegionManager.upload(quarovex$sectionX, quarovex$sectionY, quarovex$sectionZ,
                    quarovex$layerIndex, params.comp_749(), buffer.method_43581(),
                    params.comp_750(), params.comp_751());
            if (translucentLayer) {
                // Translucent sections also upload their index data along with the vertices.
                RegionManager.uploadTranslucentIndices(quarovex$sectionX, quarovex$sectionY,
                        quarovex$sectionZ, buffer.method_43582(), params.comp_753(),
                        params.comp_751());
            }
        } finally {
            // Same finally rule as the index-only path: cleanup always runs, and cancel follows
            // only a successful upload.
            buffer.method_43585();
        }
        ci.cancel(); // skip vanilla's per-section GPU upload
    }
}
