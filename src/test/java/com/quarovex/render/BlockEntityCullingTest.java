/*
 * Tests the block-entity culling hook by calling quarovex$cullBlockEntity on a mixin instance,
 * reading a non-cancelled callback as drawn. TestTerrain supplies the visible sections. The
 * visible-section set is invalidated before each test.
 */
package com.quarovex.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quarovex.GameHarness;
import com.quarovex.config.QuarovexConfig;
import com.quarovex.mixin.client.BlockEntityRenderDispatcherMixin;

import net.minecraft.class_2338;
import net.minecraft.class_2586;
import net.minecraft.class_4587;
import net.minecraft.class_4597;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

class BlockEntityCullingTest {
    private final BlockEntityRenderDispatcherMixin dispatcher = new BlockEntityRenderDispatcherMixin() {};
    /**
     * At (3, 3, 3) this lies in section (0, 0, 0), which spans blocks 0..15, while x 100 lies in
     * section 6.
     */
    private final class_2586 near = new class_2586(new class_2338(3, 3, 3));
    private final class_2586 far = new class_2586(new class_2338(100, 3, 3));

    @BeforeEach
    void host() {
        GameHarness.start();
        VisibleSections.invalidate();
    }

    private boolean drawn(class_2586 blockEntity) {
        CallbackInfo ci = GameHarness.ci();
        GameHarness.call(dispatcher, "quarovex$cullBlockEntity", blockEntity, 0.0f, new class_4587(), (class_4597) null, ci);
        return !ci.isCancelled();
    }

    @Test
    void blockEntitiesOutsideTheVisibleSectionsAreNotDrawn() {
        // Before any visible pass the far block entity is still drawn, so no data means no
        // culling.
        assertTrue(drawn(far));
        TestTerrain terrain = new TestTerrain();
        terrain.section(0, 0, 0, TestTerrain.SOLID);
        terrain.visiblePass();

        assertTrue(drawn(near));
        assertFalse(drawn(far));
        // Only the far check after the pass is counted, giving 1.
        assertEquals(1, QuarovexStats.getCulledBlockEntities());

        // With the flag off the same far block entity is drawn again.
        QuarovexConfig.blockEntityCulling = false;
        assertTrue(drawn(far));
    }
}
