/*
 * Wraps the origin setter of a built section around the game's own change: the head hook frees the
 * section the object is leaving, and the tail hook tags every layer buffer in field_4462 with the
 * new section and the layer's index. The order matters, since the head must read the origin before
 * the setter changes it.
 */
package com.quarovex.mixin.client;

import com.quarovex.render.region.RegionManager;
import com.quarovex.render.region.TerrainBufferSlot;

import java.util.Map;

import net.minecraft.class_1921;
import net.minecraft.class_2338;
import net.minecraft.class_291;
import net.minecraft.class_4076;
import net.minecraft.class_846;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Keeps region batching in step with a section that moves: its old geometry is freed, and each
 * layer's vertex buffer learns its new section and layer.
 */
@Mixin(class_846.class_851.class)
public abstract class BuiltChunkMixin {

    @Shadow
    @Final
    private Map<class_1921, class_291> field_4462;

    @Shadow
    public abstract class_2338 method_3670();

    @Inject(method = "setOrigin", at = @At("HEAD"))
    private void quarovex$freeOldSection(int x, int y, int z, CallbackInfo ci) {
        // At HEAD method_3670 still returns the previous origin, so the freed section is the old
        // one.
        class_2338 origin = method_3670();
        RegionManager.freeSection(
                class_4076.method_18675(origin.method_10263()),
                class_4076.method_18675(origin.method_10264()),
                class_4076.method_18675(origin.method_10260()));
    }

    @Inject(method = "setOrigin", at = @At("TAIL"))
    private void quarovex$tagBuffers(int x, int y, int z, CallbackInfo ci) {
        int sx = class_4076.method_18675(x);
        int sy = class_4076.method_18675(y);
        int sz = class_4076.method_18675(z);
        // The cast assumes every buffer in the map implements TerrainBufferSlot; one that does not
        // throws ClassCastException inside the setter.
        field_4462.forEach((layer, buffer) ->
                ((TerrainBufferSlot) buffer).quarovex$setTerrainSlot(sx, sy, sz, RegionManager.layerIndex(layer)));
    }
}
