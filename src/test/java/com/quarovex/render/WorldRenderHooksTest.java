/*
 * Runs the world renderer's injected hooks through whole frames over two solid sections, a red one
 * at section (0, 0, 0) and a green one at (1, 0, 0), and checks pixels of the main framebuffer.
 * host starts the harness, fires the world-change hook, uploads both sections and runs a visible
 * pass. renderFrame then clears to black and calls the before-layers, solid-layer, after-layers
 * and post-process hooks in the order the game does. The tests cover frame generation, its reset
 * on a world change, a post effect and pack rebuilds on resource reload.
 */
package com.quarovex.render;

import static com.quarovex.render.TestTerrain.SOLID;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quarovex.GameHarness;
import com.quarovex.command.QuarovexCommand;
import com.quarovex.config.QuarovexConfig;
import com.quarovex.render.framegen.FrameGenerator;
import com.quarovex.shader.ShaderPackManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_243;
import net.minecraft.class_276;
import net.minecraft.class_310;
import net.minecraft.class_3300;
import net.minecraft.class_638;
import net.minecraft.class_846;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class WorldRenderHooksTest {
    private static final int[] RED = {255, 0, 0, 255};
    private static final int[] GREEN = {0, 255, 0, 255};

    private class_310 client;
    private TestTerrain terrain;
    private class_846.class_851 left;

    @BeforeEach
    void host() {
        client = GameHarness.start();
        terrain = new TestTerrain();
        GameHarness.call(terrain.renderer, "quarovex$onWorldChange", new class_638(), GameHarness.ci());
        left = terrain.section(0, 0, 0, SOLID);
        class_846.class_851 right = terrain.section(1, 0, 0, SOLID);
        TestTerrain.upload(left, SOLID, 0, 0, 16, 16, 8, 0xFF0000);
        TestTerrain.upload(right, SOLID, 0, 0, 16, 16, 8, 0x00FF00);
        terrain.visiblePass();
    }

    /** One world render as the game runs it: the hooks around the terrain layers, then the tail. */
    private class_276 renderFrame() {
        // Clearing to black means pixels outside the sections read black, which the post-effect
        // test expects to come out white once inverted.
        GameHarness.clear(client.method_1522(), 0, 0, 0);
        terrain.beforeLayers();
        terrain.drawLayer(SOLID);
        terrain.afterLayers();
        GameHarness.call(terrain.renderer, "quarovex$postProcess", GameHarness.ci());
        return client.method_1522();
    }

    @Test
    void generatedFramesAlternateWithRealOnesAndWarpTheLastCapture() {
        QuarovexConfig.frameGeneration = true;
        // select returns null when the pack is taken, and these tests treat any other value as a
        // failure.
        assertNull(ShaderPackManager.select("example"));
        // A first real frame, so a capture exists before the measured frames.
        renderFrame();
        List<Boolean> generated = new ArrayList<>();
        for (int frame = 0; frame < 4; frame++) {
            class_276 framebuffer = renderFrame();
            generated.add(FrameGenerator.shouldGenerate());
            assertArrayEquals(RED, GameHarness.pixel(framebuffer, 16, 32));
            assertArrayEquals(GREEN, GameHarness.pixel(framebuffer, 48, 32));
        }
        // Consecutive frames differ and the pattern repeats, so the flags read true, false, true,
        // false or the reverse; the camera has not moved, so generated frames still show red and
        // green in place.
        assertNotEquals(generated.get(0), generated.get(1));
        assertEquals(generated.subList(0, 2), generated.subList(2, 4));
        assertTrue(QuarovexConfig.frameGeneration);

        // a generated frame skips the region draw: new geometry shows only on the next real frame
        if (generated.get(3)) {
            renderFrame();
        }
        TestTerrain.upload(left, SOLID, 0, 0, 16, 16, 8, 0x0000FF);
        // This generated frame still shows red from the last capture, and the real frame after it
        // draws the new blue.
        assertArrayEquals(RED, GameHarness.pixel(renderFrame(), 16, 32));
        assertArrayEquals(new int[] {0, 0, 255, 255}, GameHarness.pixel(renderFrame(), 16, 32));

        // the camera moves 4 blocks right on a generated frame: the last frame is reprojected 8 pixels left
        terrain.camera.setPos(new class_243(20.0, 8.0, 20.0));
        class_276 warped = renderFrame();
        assertTrue(FrameGenerator.shouldGenerate());
        assertArrayEquals(GREEN, GameHarness.pixel(warped, 28, 32));
        assertArrayEquals(new int[] {0, 0, 255, 255}, GameHarness.pixel(warped, 20, 32));
    }

    @Test
    void afterAWorldChangeGenerationWaitsForANewCapture() {
        QuarovexConfig.frameGeneration = true;
        renderFrame();
        // A world change after one real frame; the three beforeLayers calls below draw nothing,
        // and none of them may turn into a generated frame.
        GameHarness.call(terrain.renderer, "quarovex$onWorldChange", new class_638(), GameHarness.ci());
        for (int frame = 0; frame < 3; frame++) {
            terrain.beforeLayers();
            assertFalse(FrameGenerator.shouldGenerate());
        }
    }

    @Test
    void theSelectedPostEffectEndsEachWorldRender() throws IOException {
        // The file is deleted right after the command, so the effect drawn later must already have
        // been built when it was selected.
        Path pack = ShaderPackManager.folder().resolve("negative.post.fsh");
        Files.writeString(pack, "vec4 quarovex_post() {\n    vec4 c = texture(ColorTexture, texCoord);\n"
                + "    return vec4(1.0 - c.rgb, c.a);\n}\n");
        QuarovexCommand.handle("quarovex post negative");
        Files.delete(pack);
        assertNull(ShaderPackManager.select("example"));
        class_276 framebuffer = renderFrame();
        // Red (255, 0, 0) inverted gives (0, 255, 255); at (32, 4) no section was drawn, so the
        // black clear inverts to white.
        assertArrayEquals(new int[] {0, 255, 255, 255}, GameHarness.pixel(framebuffer, 16, 32));
        assertArrayEquals(new int[] {255, 255, 255, 255}, GameHarness.pixel(framebuffer, 32, 4));
    }

    @Test
    void aResourceReloadRebuildsTheActivePackFromItsFile() throws IOException {
        Path pack = ShaderPackManager.folder().resolve("live.fsh");
        Files.writeString(pack, "vec4 quarovex_fragment() {\n    return vec4(1.0, 1.0, 0.0, 1.0);\n}\n");
        assertNull(ShaderPackManager.select("live"));
        assertArrayEquals(new int[] {255, 255, 0, 255}, GameHarness.pixel(renderFrame(), 16, 32));

        Files.writeString(pack, "vec4 quarovex_fragment() {\n    return vec4(0.0, 1.0, 1.0, 1.0);\n}\n");
        // The reload reads the changed file again, so the same pack now draws cyan instead of
        // yellow.
        GameHarness.call(terrain.renderer, "quarovex$onResourceReload", GameHarness.ci());
        assertArrayEquals(new int[] {0, 255, 255, 255}, GameHarness.pixel(renderFrame(), 16, 32));

        // This source fails to compile: the reload logs the pack name and the undefined
        // identifier, and live stays the active pack.
        Files.writeString(pack, "vec4 quarovex_fragment() {\n    return brokenColor;\n}\n");
        String log = GameHarness.captureLog(
                () -> GameHarness.call(terrain.renderer, "quarovex$onResourceReload", GameHarness.ci()));
        Files.delete(pack);
        assertTrue(log.contains("Пак live не заработал") && log.contains("brokenColor"), log);
        assertEquals("live", ShaderPackManager.getActiveName());
    }
}
