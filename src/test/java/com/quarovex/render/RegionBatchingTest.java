/*
 * Tests region batching on a real GL context. Sections are built with TestTerrain, marked visible
 * by a visible pass, drawn through the mod's region draw onto the 64×64 framebuffer, and their
 * pixels are read back. Each test starts the harness and gets a fresh TestTerrain, which clears
 * the regions. The tests also cover the shader offset without a pack, the game's own path with
 * batching off, draw lists alone, entity culling against the visible sections, shadow-map depth,
 * and dynamic lights blocked by a wall.
 */
package com.quarovex.render;

import static com.quarovex.render.TestTerrain.SOLID;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.systems.RenderSystem;
import com.quarovex.GameHarness;
import com.quarovex.config.QuarovexConfig;
import com.quarovex.render.light.DynamicLightManager;
import com.quarovex.render.light.DynamicLightSource;
import com.quarovex.render.light.LightOccupancy;
import com.quarovex.render.shadow.ShadowMap;
import com.quarovex.shader.ShaderPackManager;

import it.unimi.dsi.fastutil.objects.ObjectListIterator;

import java.nio.FloatBuffer;
import java.util.List;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1511;
import net.minecraft.class_1542;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1921;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_276;
import net.minecraft.class_310;
import net.minecraft.class_4597;
import net.minecraft.class_5944;
import net.minecraft.class_638;
import net.minecraft.class_846;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import org.lwjgl.system.MemoryUtil;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

class RegionBatchingTest {
    private static final class_1921 TRANSLUCENT = class_1921.method_23583();

    private class_310 client;
    private TestTerrain terrain;

    @BeforeEach
    void host() {
        client = GameHarness.start();
        terrain = new TestTerrain();
    }

    /** Two sections of one region: red on the left half of the screen, green on the right. */
    private class_846.class_851[] twoSections() {
        // Sections x 0 and 1 span blocks 0..15 and 16..31. With the camera at x 16 and the ortho
        // range −16..16 spread over 64 pixels, they fill pixel columns 0..31 and 32..63.
        class_846.class_851 left = terrain.section(0, 0, 0, SOLID);
        class_846.class_851 right = terrain.section(1, 0, 0, SOLID);
        // Each upload must be taken by the mod; a full-section quad at z 8 fills its half of the
        // screen.
        assertTrue(TestTerrain.upload(left, SOLID, 0, 0, 16, 16, 8, 0xFF0000));
        assertTrue(TestTerrain.upload(right, SOLID, 0, 0, 16, 16, 8, 0x00FF00));
        return new class_846.class_851[] {left, right};
    }

    private class_276 frame() {
        return terrain.frame(SOLID);
    }

    @Test
    void regionsDrawBothSectionsThroughThePackAndForgetAMovedOne() {
        // The pack named example must be selected without a returned message before drawing
        // through it.
        assertNull(ShaderPackManager.select("example"));
        class_846.class_851[] sections = twoSections();
        terrain.visiblePass();

        class_276 framebuffer = frame();
        // Pixel x 16 maps to world x 16 − 16 + 8 = 8, inside the left quad, while x 48 maps to
        // world x 24, inside the right. Row 4 lies about 14 blocks from the centre row, outside
        // the quads' 0..16 height, so that pixel stays black.
        assertArrayEquals(new int[] {255, 0, 0, 255}, GameHarness.pixel(framebuffer, 16, 32));
        assertArrayEquals(new int[] {0, 255, 0, 255}, GameHarness.pixel(framebuffer, 48, 32));
        assertArrayEquals(new int[] {0, 0, 0, 255}, GameHarness.pixel(framebuffer, 32, 4));
        assertEquals(GL11.GL_NO_ERROR, GL11.glGetError());

        // After the right section moves to block x 160, another pass must stop drawing it at its
        // old place, leaving the right half black.
        TestTerrain.setOrigin(sections[1], 160, 0, 0);
        terrain.visiblePass();
        framebuffer = frame();
        assertArrayEquals(new int[] {255, 0, 0, 255}, GameHarness.pixel(framebuffer, 16, 32));
        assertArrayEquals(new int[] {0, 0, 0, 255}, GameHarness.pixel(framebuffer, 48, 32));
    }

    @Test
    void withoutAPackTheBoundShaderGetsTheRegionOffset() {
        twoSections();
        terrain.visiblePass();
        int program = VanillaShader.link();
        // Both RenderSystem's shader supplier and the GL program binding point at this program, so
        // the draw writes its ChunkOffset uniform there.
        RenderSystem.setShader(() -> new class_5944(program));
        GL20.glUseProgram(program);
        frame();
        float[] offset = new float[3];
        GL20.glGetUniformfv(program, GL20.glGetUniformLocation(program, "ChunkOffset"), offset);
        // The offset equals (0, 0, 0) minus the camera at (16, 8, 20).
        assertArrayEquals(new float[] {-16f, -8f, -20f}, offset);
        GL20.glUseProgram(0);
        // The supplier is reset and the program deleted so later draws do not use it.
        RenderSystem.setShader(() -> null);
        GL20.glDeleteProgram(program);
    }

    private ObjectListIterator<?> layerIterator(class_1921 layer, int index) {
        // Passes the camera coordinates 16, 8, 20 to match CAMERA, along with the start index into
        // the info list.
        return (ObjectListIterator<?>) GameHarness.call(terrain.renderer, "quarovex$layerIterator", terrain.infos, index,
                layer, terrain.matrices, 16.0, 8.0, 20.0, terrain.projection);
    }

    @Test
    void withoutBatchingTheGameUploadsAndIterates() {
        QuarovexConfig.regionBatching = false;
        QuarovexConfig.terrainDrawLists = false;
        class_846.class_851 first = terrain.section(0, 0, 0, SOLID);
        terrain.section(1, 0, 0, SOLID);
        // With batching and draw lists both off, the mod declines the upload, and the iterator
        // from index 1 yields the game's own info 1.
        assertFalse(TestTerrain.upload(first, SOLID, 0, 0, 16, 16, 8, 0xFF0000));
        terrain.visiblePass();
        assertSame(terrain.infos.get(1), layerIterator(SOLID, 1).next());
    }

    @Test
    void drawListsWalkTheVisibleSectionsBackwardsForTranslucent() {
        QuarovexConfig.regionBatching = false;
        terrain.section(0, 0, 0, SOLID, TRANSLUCENT);
        terrain.section(1, 0, 0, SOLID);
        terrain.visiblePass();
        // With draw lists on, the solid iterator yields the visible sections in list order.
        ObjectListIterator<?> solid = layerIterator(SOLID, 0);
        assertSame(terrain.infos.get(0), solid.next());
        assertSame(terrain.infos.get(1), solid.next());
        ObjectListIterator<?> translucent = layerIterator(TRANSLUCENT, 0);
        // The translucent iterator starts at its end and steps back to info 0, the only
        // translucent section, so translucent geometry is walked back to front.
        assertFalse(translucent.hasNext());
        assertSame(terrain.infos.get(0), translucent.previous());

        // draw lists alone, with both cullings and region batching off, still list the terrain
        QuarovexConfig.entityCulling = false;
        QuarovexConfig.blockEntityCulling = false;
        terrain.visiblePass();
        solid = layerIterator(SOLID, 0);
        // With both cullings off, the pass must still build the solid list.
        assertTrue(solid.hasNext());
        assertSame(terrain.infos.get(0), solid.next());
    }

    private boolean rendered(class_1297 entity) {
        CallbackInfo ci = GameHarness.ci();
        GameHarness.call(terrain.renderer, "quarovex$cullEntity", entity, 16.0, 8.0, 20.0, 0.0f, terrain.matrices,
                (class_4597) null, ci);
        return !ci.isCancelled();
    }

    @Test
    void entitiesOutsideTheVisibleSectionsAreNotRendered() {
        terrain.section(0, 0, 0, SOLID);
        terrain.visiblePass();
        class_1309 far = new class_1309(100, 100, 100, 0.6f, 1.8f);
        class_1309 glowing = new class_1309(100, 100, 100, 0.6f, 1.8f);
        glowing.setGlowing(true);

        // An entity at (4, 4, 4) sits inside the visible section (0, 0, 0) and is drawn.
        assertTrue(rendered(new class_1309(4, 4, 4, 0.6f, 1.8f)));
        // At (100, 100, 100) the plain entity is culled, but the glowing one and the class_1511 at
        // the same spot are still drawn, so the count is 1.
        assertFalse(rendered(far));
        assertTrue(rendered(glowing));
        assertTrue(rendered(new class_1511(100, 100, 100)));
        assertEquals(1, QuarovexStats.getCulledEntities());

        QuarovexConfig.entityCulling = false;
        assertTrue(rendered(far));
    }

    @Test
    void shadowMapDrawsDepthAndThePackShadesWithIt() {
        QuarovexConfig.shadows = true;
        QuarovexConfig.shadowResolution = 512;
        assertNull(ShaderPackManager.select("example"));
        twoSections();
        terrain.visiblePass();
        terrain.beforeLayers();
        assertTrue(ShadowMap.isReady());

        // The whole 512×512 depth texture is read as floats into off-heap memory, which memFree
        // must release. Any value below the starting 1.0, the far end of the depth range, proves
        // the shadow pass wrote terrain depth.
        FloatBuffer depth = MemoryUtil.memAllocFloat(512 * 512);
        RenderSystem.bindTexture(ShadowMap.getDepthTexture());
        GL11.glGetTexImage(GL11.GL_TEXTURE_2D, 0, GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, depth);
        float nearest = 1.0f;
        for (int i = 0; i < depth.capacity(); i++) {
            nearest = Math.min(nearest, depth.get(i));
        }
        MemoryUtil.memFree(depth);
        assertTrue(nearest < 1.0f);

        class_276 framebuffer = frame();
        // Only the red channel is checked: the left pixel must stay fully red under the pack's
        // shading with the shadow map.
        assertEquals(255, GameHarness.pixel(framebuffer, 16, 32)[0]);
        assertEquals(GL11.GL_NO_ERROR, GL11.glGetError());
    }

    @Test
    void dynamicLightsLightNearbyTerrainUnlessAWallIsBetween() {
        QuarovexConfig.dynamicLights = true;
        class_638 world = new class_638();
        // The world holding the entities is put on the client field so the lights hook can find
        // them.
        client.field_1687 = world;
        world.addEntity(new class_1542(8, 7.875, 10, new class_1799(class_1802.field_8810)));
        class_1309 burning = new class_1309(20, 0, 20, 0.6f, 1.8f);
        burning.setOnFire(true);
        world.addEntity(burning);
        world.addEntity(new class_1542(16, 8, 100, new class_1799(class_1802.field_8810)));
        world.addEntity(new class_1542(8, 8, 12, new class_1799(class_1802.field_8187)));
        class_1309 holding = new class_1309(30, 0, 30, 0.6f, 1.8f);
        holding.setHands(class_1799.EMPTY, new class_1799(class_1802.field_22016));
        world.addEntity(holding);

        assertNull(ShaderPackManager.select("example"));
        class_846.class_851 section = terrain.section(0, 0, 0, SOLID);
        TestTerrain.upload(section, SOLID, 0, 0, 16, 16, 8, 0x333333);
        terrain.visiblePass();
        terrain.beforeLayers();

        // Of the five entities added, four become light sources.
        assertEquals(4, DynamicLightManager.getCount());
        @SuppressWarnings("unchecked")
        List<DynamicLightSource> lights = (List<DynamicLightSource>) GameHarness.get(DynamicLightManager.class, "POOL");
        // Positions are relative to the camera at (16, 8, 20). For example, the burning entity at
        // (20, 0, 20) gives (4, −8, 0), and the expected y of −7.1 lies 0.9 above its feet. The
        // holder at (30, 0, 30) gives x 14 and z 10 the same way.
        assertLight(lights.get(0), -8f, 0f, -10f, 1.0f, 0.72f, 0.38f, 14f);
        assertLight(lights.get(1), 4f, -7.1f, 0f, 1.0f, 0.65f, 0.30f, 12f);
        assertEquals(15f, lights.get(2).radius);
        assertLight(lights.get(3), 14f, -7.1f, 10f, 0.45f, 0.80f, 1.0f, 10f);
        int lit = GameHarness.pixel(frame(), 16, 32)[0];

        QuarovexConfig.dynamicLights = false;
        // The hook is rerun with lights off to get the unlit red for the same pixel, which must be
        // more than 40 below the lit value.
        terrain.beforeLayers();
        int unlit = GameHarness.pixel(frame(), 16, 32)[0];
        assertTrue(lit > unlit + 40, lit + " vs " + unlit);

        QuarovexConfig.dynamicLights = true;
        QuarovexConfig.dynamicLightsQuality = true;
        class_2248 stone = new class_2248(0, true);
        // A 16×16 stone wall at z 9 lies between the quad at z 8 and the lights at z 10 and
        // beyond.
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 16; y++) {
                world.setBlockState(new class_2338(x, y, 9), stone.method_9564());
            }
        }
        for (int frame = 0; frame < 8; frame++) {
            terrain.beforeLayers();
        }
        // With the wall in place the lit pixel must match the unlit red within 1.
        assertEquals(unlit, GameHarness.pixel(frame(), 16, 32)[0], 1);
        // The occupancy 3D texture must be bound on unit 5. Unit 0 is made active again afterwards
        // so later texture calls do not land on unit 5.
        GL13.glActiveTexture(GL13.GL_TEXTURE5);
        assertEquals(LightOccupancy.getTexture(), GL11.glGetInteger(GL12.GL_TEXTURE_BINDING_3D));
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
    }

    private static void assertLight(DynamicLightSource light, float x, float y, float z,
                                    float red, float green, float blue, float radius) {
        // One array comparison with a 1e-4 tolerance checks position, colour and radius together.
        assertArrayEquals(new float[] {x, y, z, red, green, blue, radius},
                new float[] {light.x, light.y, light.z, light.red, light.green, light.blue, light.radius}, 1e-4f);
    }
}
