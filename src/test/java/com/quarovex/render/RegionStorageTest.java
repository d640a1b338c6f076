/*
 * Tests how a region stores section geometry. The cases are translucent sections drawn with their
 * own 16-bit indices, a rebuilt section losing a layer it no longer has, and arena growth followed
 * by compaction once sections move out. Each test starts the harness, clears regions through a
 * fresh TestTerrain and selects the example pack. draw clears to black, draws one layer and
 * returns a single pixel.
 */
package com.quarovex.render;

import static com.quarovex.render.TestTerrain.SOLID;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quarovex.GameHarness;
import com.quarovex.render.region.RegionArena;
import com.quarovex.render.region.RegionManager;
import com.quarovex.shader.ShaderPackManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.minecraft.class_1921;
import net.minecraft.class_293;
import net.minecraft.class_846;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** How regions keep their sections: translucent indices, stale layers, growth and compaction. */
class RegionStorageTest {
    /**
     * CUTOUT is the third entry of method_22720, while SOLID is the first.
     */
    private static final class_1921 CUTOUT = class_1921.method_22720().get(2);
    private static final class_1921 TRANSLUCENT = class_1921.method_23583();

    private TestTerrain terrain;

    @BeforeEach
    void host() {
        GameHarness.start();
        terrain = new TestTerrain();
        assertNull(ShaderPackManager.select("example"));
    }

    private int[] draw(class_1921 layer, int x, int y) {
        return GameHarness.pixel(terrain.frame(layer), x, y);
    }

    @Test
    void translucentSectionsDrawTheirOwnShortIndicesWidened() {
        class_846.class_851 section = terrain.section(0, 0, 0, TRANSLUCENT);
        // Six shorts at 2 bytes each take 12 bytes, in native order. The indices 0, 1, 2 and 2, 3,
        // 0 form the quad's two triangles.
        ByteBuffer indices = ByteBuffer.allocateDirect(12).order(ByteOrder.nativeOrder());
        for (int index : new int[] {0, 1, 2, 2, 3, 0}) {
            indices.putShort((short) index);
        }
        assertTrue(TestTerrain.upload(section, TRANSLUCENT, TestTerrain.quad(0, 0, 16, 16, 8, 0x0000FF),
                indices.flip(), class_293.class_5595.field_27372, false));
        terrain.visiblePass();
        assertArrayEquals(new int[] {0, 0, 255, 255}, draw(TRANSLUCENT, 16, 32));
    }

    @Test
    void aRebuiltSectionDropsTheLayersItNoLongerHas() {
        class_846.class_851 section = terrain.section(0, 0, 0, SOLID, CUTOUT);
        TestTerrain.upload(section, SOLID, 0, 0, 16, 16, 8, 0xFF0000);
        // The cutout quad at z 9 is nearer the camera at z 20 than the solid one at z 8, so the
        // cutout draw shows green.
        TestTerrain.upload(section, CUTOUT, 0, 0, 16, 16, 9, 0x00FF00);
        terrain.visiblePass();
        assertArrayEquals(new int[] {0, 255, 0, 255}, draw(CUTOUT, 16, 32));

        // Once CUTOUT is removed from the data's layer set and syncSectionLayers runs, the cutout
        // draw is black while solid still draws red.
        section.method_3677().field_4450.remove(CUTOUT);
        GameHarness.call(terrain.renderer, "quarovex$syncSectionLayers", section, GameHarness.ci());
        terrain.visiblePass();
        assertArrayEquals(new int[] {0, 0, 0, 255}, draw(CUTOUT, 16, 32));
        assertArrayEquals(new int[] {255, 0, 0, 255}, draw(SOLID, 16, 32));
    }

    @Test
    void freedSpaceIsCompactedAwayAndTheSectionsStillDraw() {
        class_846.class_851[] big = new class_846.class_851[3];
        for (int i = 0; i < big.length; i++) {
            big[i] = terrain.section(0, 1 + i, 0, SOLID);
            // Three sections in the column above (0, 0, 0) each upload 512 KiB of vertices with no
            // indices, so arena 0 of region (0, 0, 0) grows to at least 1.5 MiB.
            TestTerrain.upload(big[i], SOLID, ByteBuffer.allocateDirect(512 * 1024), ByteBuffer.allocateDirect(0),
                    class_293.class_5595.field_27373, true);
        }
        class_846.class_851 left = terrain.section(0, 0, 0, SOLID);
        TestTerrain.upload(left, SOLID, 0, 0, 16, 16, 8, 0xFF0000);
        RegionArena arena = RegionManager.getRegion(0, 0, 0).getArena(0);
        assertTrue(arena.getCapacity() >= 3 * 512 * 1024);

        for (class_846.class_851 chunk : big) {
            // Moving the big sections to x 1024 frees their space, leaving more than 512 KiB
            // counted as wasted.
            TestTerrain.setOrigin(chunk, 1024, 0, 0);
        }
        class_846.class_851 right = terrain.section(1, 0, 0, SOLID);
        TestTerrain.upload(right, SOLID, 0, 0, 16, 16, 8, 0x00FF00);
        assertTrue(arena.getWastedBytes() > 512 * 1024);

        // The visible pass compacts the arena to no waste and under 512 KiB, and both small
        // sections still draw in their halves.
        terrain.visiblePass();
        assertEquals(0, arena.getWastedBytes());
        assertTrue(arena.getCapacity() < 512 * 1024);
        assertArrayEquals(new int[] {255, 0, 0, 255}, draw(SOLID, 16, 32));
        assertArrayEquals(new int[] {0, 255, 0, 255}, draw(SOLID, 48, 32));
    }
}
