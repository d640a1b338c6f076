/*
 * Tests startup and the settings screens against the real config file under config: one test
 * writes out-of-range values and deletes the shaderpacks folder before a fresh init, then checks
 * what was written back and that an example pack was made; the others press buttons found by label
 * prefix.
 */
package com.quarovex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quarovex.client.gui.QuarovexSettingsScreen;
import com.quarovex.config.QuarovexConfig;
import com.quarovex.mixin.client.VideoOptionsScreenMixin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

import net.minecraft.class_310;
import net.minecraft.class_339;
import net.minecraft.class_364;
import net.minecraft.class_437;
import net.minecraft.class_446;
import net.minecraft.class_4264;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class StartTest {
    private static final Path CONFIG = Path.of("config", "quarovex.properties");
    private class_310 client;

    @BeforeEach
    void host() {
        // start resets config on every call, so each test begins from the defaults.
        client = GameHarness.start();
    }

    private static Properties saved() throws IOException {
        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(CONFIG)) {
            properties.load(in);
        }
        return properties;
    }

    @Test
    void startLoadsClampsAndWritesBackTheConfigAndMakesTheExamplePack() throws IOException {
        // Each value hits one rule asserted below: 9 clamps to 4.0, 0 to 1, 7 to 6, a non-number
        // falls back to 2048, false is kept, and the absent regionBatching key is written as true.
        Files.writeString(CONFIG, "textureLodBias=9\nchunkPregenRadius=0\nmobAiThrottleInterval=7\n"
                + "shadowResolution=lots\nentityCulling=false\n");
        // Files.delete removes only empty directories, so the packs inside go first.
        try (Stream<Path> packs = Files.list(Path.of("shaderpacks"))) {
            for (Path pack : packs.toList()) {
                Files.delete(pack);
            }
        }
        Files.delete(Path.of("shaderpacks"));

        new Quarovex().onInitialize();

        Properties saved = saved();
        assertEquals("4.0", saved.getProperty("textureLodBias"));
        assertEquals("1", saved.getProperty("chunkPregenRadius"));
        assertEquals("6", saved.getProperty("mobAiThrottleInterval"));
        assertEquals("2048", saved.getProperty("shadowResolution"));
        assertEquals("false", saved.getProperty("entityCulling"));
        assertEquals("true", saved.getProperty("regionBatching"));
        assertTrue(Files.readString(Path.of("shaderpacks", "example.fsh")).contains("vec4 quarovex_fragment()"));
    }

    private List<class_364> openSettings() {
        client.method_1507(new QuarovexSettingsScreen(null));
        return client.field_1755.method_25396();
    }

    private static void press(List<class_364> widgets, String labelStart) {
        for (class_364 widget : widgets) {
            // Matching the label start lets toggles whose label carries a trailing state still
            // match; the first match is pressed and the search stops.
            if (((class_339) widget).method_25369().getString().startsWith(labelStart)) {
                ((class_4264) widget).method_25306();
                return;
            }
        }
        throw new AssertionError("no widget " + labelStart);
    }

    @Test
    void settingsTogglesSaveAtOnceAndReloadReadsTheFileBack() throws IOException {
        List<class_364> widgets = openSettings();
        // The count pins the layout that the index 4 check below relies on.
        assertEquals(13, widgets.size());

        press(widgets, "Карта теней");
        assertTrue(QuarovexConfig.shadows);
        assertEquals("true", saved().getProperty("shadows"));

        // Editing the file by hand and reloading shows the value comes from disk, not from memory.
        Files.writeString(CONFIG, Files.readString(CONFIG).replace("shadows=true", "shadows=false"));
        press(client.field_1755.method_25396(), "Перечитать конфиг");
        assertFalse(QuarovexConfig.shadows);
        assertTrue(((class_339) client.field_1755.method_25396().get(4)).method_25369().getString().endsWith("OFF"));

        // The settings screen was opened with a null parent, so pressing Done leaves no screen.
        press(client.field_1755.method_25396(), "Готово");
        assertEquals(null, client.field_1755);
    }

    @Test
    void videoOptionsGetsAButtonThatOpensTheSettings() {
        // An empty type array selects the no-argument constructor; the woven subclass carries the
        // mixin's handler, so the call below adds the button to this screen.
        class_446 video = GameHarness.weave(VideoOptionsScreenMixin.class, class_446.class, new Class<?>[0]);
        client.method_1507(video);
        GameHarness.call(video, "quarovex$addButton", GameHarness.ci());

        List<class_364> widgets = video.method_25396();
        press(widgets, "Quarovex...");
        QuarovexSettingsScreen settings = assertInstanceOf(QuarovexSettingsScreen.class, client.field_1755);
        // Closing the settings screen must hand back to the screen that opened it.
        settings.method_25419();
        assertEquals(video, client.field_1755);
    }
}
