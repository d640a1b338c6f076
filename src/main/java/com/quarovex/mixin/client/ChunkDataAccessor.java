package com.quarovex.mixin.client;

import java.util.Set;

import net.minecraft.class_1921;
import net.minecraft.class_846;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** The render layers that a built chunk holds geometry for. */
@Mixin(class_846.class_849.class)
public interface ChunkDataAccessor {
    /**
     * Returns the field's own set object, not a separate set.
     */
    @Accessor("nonEmptyLayers")
    Set<class_1921> quarovex$getNonEmptyLayers();
}
