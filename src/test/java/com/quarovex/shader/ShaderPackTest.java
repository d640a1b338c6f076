/*
 * Tests block shader packs and post effects through chat commands, the settings screen and direct
 * PostProcessStage.render calls, writing pack files into ShaderPackManager.folder() and deleting
 * them after each test. A plain .fsh or .glsl file is a block pack that needs quarovex_fragment();
 * a .post.fsh or .post.glsl file is a post effect that needs quarovex_post() or quarovex_ao().
 * Each check reads the last chat line, a captured log or framebuffer pixels.
 */
package com.quarovex.shader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quarovex.GameHarness;
import com.quarovex.client.gui.QuarovexSettingsScreen;
import com.quarovex.command.QuarovexCommand;
import com.quarovex.config.QuarovexConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.class_276;
import net.minecraft.class_310;
import net.minecraft.class_339;
import net.minecraft.class_364;
import net.minecraft.class_4264;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL11;

class ShaderPackTest {
    /**
     * Turns each channel c into 1 - c and keeps alpha; HALF below halves the colour channels
     * instead.
     */
    static final String INVERT = "vec4 quarovex_post() {\n    vec4 c = texture(ColorTexture, texCoord);\n"
            + "    return vec4(1.0 - c.rgb, c.a);\n}\n";
    static final String HALF = "vec4 quarovex_post() {\n    vec4 c = texture(ColorTexture, texCoord);\n"
            + "    return vec4(c.rgb * 0.5, c.a);\n}\n";

    private class_310 client;
    /**
     * Every file written through pack, removed after each test even when the test fails.
     */
    private final List<Path> written = new java.util.ArrayList<>();

    @BeforeEach
    void host() {
        client = GameHarness.start();
    }

    @AfterEach
    void removePacks() throws IOException {
        for (Path file : written) {
            Files.deleteIfExists(file);
        }
    }

    private void pack(String fileName, String source) throws IOException {
        Path file = ShaderPackManager.folder().resolve(fileName);
        Files.writeString(file, source);
        written.add(file);
    }

    @Test
    void shaderCommandListsSelectsAndTurnsOffPacks() throws IOException {
        pack("second.glsl", "vec4 quarovex_fragment() {\n    return vertexColor;\n}\n");
        pack("glow.post.fsh", INVERT);

        // Only block packs are listed, so glow.post.fsh is left out; example is listed although no
        // test writes it, and none is active yet.
        QuarovexCommand.handle("quarovex shader list");
        assertTrue(GameHarness.lastChat().contains("Паки: example, second (ни один не включён)"), GameHarness.lastChat());

        QuarovexCommand.handle("quarovex shader example");
        assertEquals("example", ShaderPackManager.getActiveName());
        assertTrue(GameHarness.lastChat().endsWith("Шейдерный пак включён: example"));

        QuarovexCommand.handle("quarovex shader off");
        assertNull(ShaderPackManager.getActive());
    }

    @Test
    void brokenMissingUnknownAndUnbatchedPacksAreRefused() throws IOException {
        pack("broken.fsh", "vec4 quarovex_fragment() {\n    return undefinedColor;\n}\n");
        pack("plain.fsh", "vec4 main_color() {\n    return vec4(1.0);\n}\n");
        // example is made active first, so each refused pack below can be checked to leave it in
        // place.
        QuarovexCommand.handle("quarovex shader example");

        String log = GameHarness.captureLog(() -> QuarovexCommand.handle("quarovex shader broken"));
        String line = GameHarness.lastChat();
        assertTrue(line.startsWith("\u00a7c[Quarovex] Пак не заработал, подробности в логе: "), line);
        assertTrue(line.contains("undefinedColor"), line);
        // The compiler message after the six characters of "логе: " in the chat line must also
        // appear in the captured log.
        assertTrue(log.contains(line.substring(line.indexOf("логе: ") + 6)), log);
        assertEquals("example", ShaderPackManager.getActiveName());

        // ChunkOffset is declared float here, while VanillaShader's vertex stage uses vec3
        // ChunkOffset; the fragment compiles and the test expects the link step to fail.
        pack("unlinked.fsh", "uniform float ChunkOffset;\nvec4 quarovex_fragment() {\n    return vec4(ChunkOffset);\n}\n");
        QuarovexCommand.handle("quarovex shader unlinked");
        assertTrue(GameHarness.lastChat().contains("логе: Линковка не удалась: "), GameHarness.lastChat());
        assertEquals("example", ShaderPackManager.getActiveName());

        // plain has no quarovex_fragment(), and nope has no file at all.
        QuarovexCommand.handle("quarovex shader plain");
        assertTrue(GameHarness.lastChat().endsWith("В паке нет функции quarovex_fragment()"));
        QuarovexCommand.handle("quarovex shader nope");
        assertTrue(GameHarness.lastChat().endsWith("Пак не найден: nope"));

        // With regionBatching off, even the working example pack is refused.
        QuarovexConfig.regionBatching = false;
        QuarovexCommand.handle("quarovex shader example");
        assertTrue(GameHarness.lastChat().contains("только при включённом regionBatching"));
    }

    @Test
    void postCommandBuildsTheChain() throws IOException {
        for (String name : new String[] {"a", "b", "c", "d", "e"}) {
            pack(name + ".post.fsh", HALF);
        }
        pack("shade.post.glsl", "float quarovex_ao() {\n    return 0.5;\n}\n");
        pack("dull.post.fsh", "vec4 nothing() {\n    return vec4(0.0);\n}\n");

        // post with a bare name replaces the chain with that one effect; add appends but refuses a
        // duplicate and a fifth entry, so a, b, c, d is the longest chain and e is turned away.
        QuarovexCommand.handle("quarovex post a");
        QuarovexCommand.handle("quarovex post add b");
        QuarovexCommand.handle("quarovex post add b");
        assertTrue(GameHarness.lastChat().endsWith("Эффект уже включён: b"));
        QuarovexCommand.handle("quarovex post add c");
        QuarovexCommand.handle("quarovex post add d");
        QuarovexCommand.handle("quarovex post add e");
        assertTrue(GameHarness.lastChat().endsWith("В цепочке уже 4 эффектов"));
        // Removing b keeps the others in order, and a second removal is refused because b is
        // already gone.
        QuarovexCommand.handle("quarovex post remove b");
        assertEquals("a + c + d", PostProcessStage.getActiveName());
        QuarovexCommand.handle("quarovex post remove b");
        assertTrue(GameHarness.lastChat().endsWith("В цепочке нет: b"));
        QuarovexCommand.handle("quarovex post list");
        // The list names every post file, sorted, including dull and shade, then the current
        // chain.
        assertTrue(GameHarness.lastChat().endsWith("Пост-эффекты: a, b, c, d, dull, e, shade | цепочка: a + c + d"));
        QuarovexCommand.handle("quarovex post dull");
        assertTrue(GameHarness.lastChat().endsWith("В паке нет ни quarovex_post(), ни quarovex_ao()"));
        QuarovexCommand.handle("quarovex post add");
        assertTrue(GameHarness.lastChat().endsWith("Использование: /quarovex post add <имя>"));
        QuarovexCommand.handle("quarovex post missing");
        assertTrue(GameHarness.lastChat().endsWith("Пост-эффект не найден: missing"));
        QuarovexCommand.handle("quarovex post off");
        assertNull(PostProcessStage.getActiveName());

        // quarovex_ao: the pack's shade is blurred and laid over the colour where there is geometry
        QuarovexCommand.handle("quarovex post shade");
        class_276 framebuffer = client.method_1522();
        GameHarness.clear(framebuffer, 1.0f, 1.0f, 1.0f);
        GL11.glEnable(GL11.GL_SCISSOR_TEST);
        GL11.glScissor(0, 0, 32, 64);
        GL11.glClearDepth(0.5);
        GL11.glClear(GL11.GL_DEPTH_BUFFER_BIT);
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
        PostProcessStage.render();
        // The shade is a constant 0.5, so blurring keeps it at 0.5 and the left red channel
        // becomes about 255 × 0.5 = 128, while the right half stays 255.
        assertEquals(128, GameHarness.pixel(framebuffer, 8, 8)[0], 2);
        assertEquals(255, GameHarness.pixel(framebuffer, 56, 8)[0]);
    }

    @Test
    void aChainIsAppliedToTheFramebufferInOrder() throws IOException {
        pack("invert.post.fsh", INVERT);
        pack("half.post.fsh", HALF);
        QuarovexCommand.handle("quarovex post invert");
        // A frame of (0.2, 0.4, 0.6) inverted is (0.8, 0.6, 0.4), about 204, 153, 102.
        int[] inverted = chainOverColour();
        assertEquals(204, inverted[0], 1);
        assertEquals(153, inverted[1], 1);
        assertEquals(102, inverted[2], 1);

        QuarovexCommand.handle("quarovex post add half");
        // invert then half gives (0.4, 0.3, 0.2), about 102, 77, 51, while the other order would
        // give (0.9, 0.8, 0.7), so these values show the chain runs in the order it was built.
        int[] both = chainOverColour();
        assertEquals(102, both[0], 1);
        assertEquals(77, both[1], 1);
        assertEquals(51, both[2], 1);
    }

    /** The chain run over a frame of (0.2, 0.4, 0.6); one pixel of the result. */
    private int[] chainOverColour() {
        class_276 framebuffer = client.method_1522();
        GameHarness.clear(framebuffer, 0.2f, 0.4f, 0.6f);
        PostProcessStage.render();
        return GameHarness.pixel(framebuffer, 10, 10);
    }

    /**
     * The text is read after method_25306 runs, so each call returns the state one press produced.
     */
    private String pressAndRead(int index) {
        ((class_4264) client.field_1755.method_25396().get(index)).method_25306();
        return ((class_339) client.field_1755.method_25396().get(index)).method_25369().getString();
    }

    @Test
    void settingsButtonsCycleOffThroughEachPackAndOff() throws IOException {
        pack("second.fsh", "vec4 quarovex_fragment() {\n    return vertexColor;\n}\n");
        pack("invert.post.fsh", INVERT);
        // Child 8 starts off and each press steps through the block packs, example then second,
        // back to off; child 9 does the same over the post effects, here only invert.
        client.method_1507(new QuarovexSettingsScreen(null));
        List<class_364> widgets = client.field_1755.method_25396();
        assertEquals("Шейдер блоков: выключен", ((class_339) widgets.get(8)).method_25369().getString());

        assertEquals("Шейдер блоков: example", pressAndRead(8));
        assertEquals("Шейдер блоков: second", pressAndRead(8));
        assertEquals("Шейдер блоков: выключен", pressAndRead(8));

        assertEquals("Пост-эффект: invert", pressAndRead(9));
        assertEquals("Пост-эффект: выключен", pressAndRead(9));
    }
}
