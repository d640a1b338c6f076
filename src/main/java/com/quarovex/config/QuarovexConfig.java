/*
 * Holds the mod's settings as mutable static fields, with defaults set when the class initializes,
 * and keeps them in a properties file under the Fabric config directory. load reads that file and
 * parses each key with typed helpers that fall back to the field's current value. It clamps
 * numeric settings to fixed ranges and writes the result straight back, so after a successful read
 * the file matches the values actually in use. The *Active getters combine the master enabled flag
 * with each feature flag. The enabled flag itself is neither read from nor written to the file.
 * The fields are plain statics with no synchronization.
 */
package com.quarovex.config;

import com.quarovex.Quarovex;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Конфигурация Quarovex: статические настройки, читаемые из {@code quarovex.properties}
 * в каталоге конфигов и сохраняемые обратно.
 */
public final class QuarovexConfig {

    /**
     * The private constructor keeps the class from being instantiated; all state and behaviour are
     * static.
     */
    private QuarovexConfig() {
    }

    /** Главный рубильник: false отключает все возможности мода. */
    public static boolean enabled = true;
    /** Отсечение рендера сущностей. */
    public static boolean entityCulling = true;
    /** Отсечение рендера block entity. */
    public static boolean blockEntityCulling = true;
    /** Смещение mip-LOD текстур блоков. */
    public static float textureLodBias = 0.5f;
    /** Быстрый путь коллизии блоков. */
    public static boolean fastBlockCollision = true;

    /** Предгенерация чанков вокруг игрока. */
    public static boolean chunkPregeneration = false;
    /** Радиус предгенерации в чанках. */
    public static int chunkPregenRadius = 2;
    /** Сколько чанков генерировать за один проход. */
    public static int chunkPregenPerBatch = 1;
    /** Интервал между проходами, в тиках. */
    public static int chunkPregenIntervalTicks = 10;
    /** Время жизни предгенерированного чанка, в тиках. */
    public static int chunkPregenLifetime = 600;
    /** Бюджет тика предгенерации (мс). */
    public static float chunkPregenTickBudgetMs = 30.0f;

    /** Тротлинг AI дальних мобов. */
    public static boolean mobAiThrottle = true;
    /** Дистанция (в блоках), дальше которой AI мобов тротлится; 0 отключает тротлинг. */
    public static double mobAiActivationRange = 32.0;
    /** Интервал тиков AI для дальних мобов; при загрузке приводится к чётному. */
    public static int mobAiThrottleInterval = 8;

    /** Адаптивный бюджет загрузки чанков. */
    public static boolean chunkUploadBudget = true;
    /** Стартовый бюджет загрузки чанков (мкс). */
    public static int chunkUploadBudgetMicros = 2000;
    /** Верхняя граница бюджета загрузки чанков (мкс). */
    public static int chunkUploadMaxBudgetMicros = 8000;
    /** Порог очереди загрузки чанков. */
    public static int chunkUploadBacklog = 96;
    /** Минимум загрузок чанков за кадр. */
    public static int minChunkUploadsPerFrame = 4;
    /** Максимум пересборок чанков за кадр. */
    public static int maxChunkRebuildsPerFrame = 64;

    /** Списки отрисовки террейна. */
    public static boolean terrainDrawLists = true;
    /** Пакетная отрисовка по регионам. */
    public static boolean regionBatching = true;
    /** Пакетная отрисовка полупрозрачной геометрии (требует {@link #regionBatching}). */
    public static boolean translucentBatching = true;

    /** Уплотнение буферов регионов. */
    public static boolean arenaCompaction = true;
    /** Собственный пул потоков построения мешей. */
    public static boolean dedicatedMeshThreads = true;
    /** Число потоков построения мешей: 0 = авто. */
    public static int meshThreadCount = 0;

    /** Динамическое освещение. */
    public static boolean dynamicLights = false;
    /** Режим повышенного качества динамического освещения. */
    public static boolean dynamicLightsQuality = false;
    /** Радиус поиска источников динамического света (в блоках). */
    public static double dynamicLightRange = 48.0;

    /** Радиус размытия AO. */
    public static int aoBlurRadius = 2;
    /** Допуск по глубине при размытии AO. */
    public static float aoBlurDepthTolerance = 0.6f;

    /** Тени. */
    public static boolean shadows = false;
    /** Разрешение карты теней. */
    public static int shadowResolution = 2048;
    /** Дальность теней (в блоках). */
    public static float shadowDistance = 96f;

    /** Генерация промежуточных кадров. */
    public static boolean frameGeneration = false;
    /** Интервал генерации кадров. */
    public static int frameGenerationInterval = 2;
    /** Шаг сетки смещений генерации кадров. */
    public static int frameGenerationGridStep = 8;
    /** Предел растяжения при генерации кадров. */
    public static float frameGenerationStretchLimit = 0.35f;

    public static boolean entityCullingActive() {
        // Each *Active getter gates its feature flag with the master enabled switch, so setting
        // enabled to false at runtime turns the feature off without touching the stored flag.
        return enabled && entityCulling;
    }

    public static boolean blockEntityCullingActive() {
        return enabled && blockEntityCulling;
    }

    public static boolean fastBlockCollisionActive() {
        return enabled && fastBlockCollision;
    }

    public static boolean mobAiThrottleActive() {
        // A range of 0 counts as off even when mobAiThrottle is true; load clamps the range to at
        // least 0, so writing 0 in the file is how throttling is switched off by distance.
        return enabled && mobAiThrottle && mobAiActivationRange > 0.0;
    }

    public static int mobAiThrottleInterval() {
        // Returns the raw public field; after load it is an even number from 2 to 200, but direct
        // assignments to the field skip that normalization.
        return mobAiThrottleInterval;
    }

    public static boolean chunkUploadBudgetActive() {
        return enabled && chunkUploadBudget;
    }

    public static boolean terrainDrawListsActive() {
        return enabled && terrainDrawLists;
    }

    public static boolean regionBatchingActive() {
        return enabled && regionBatching;
    }

    public static boolean translucentBatchingActive() {
        // Translucent batching depends on region batching: with regionBatching false this returns
        // false even when translucentBatching is true.
        return enabled && regionBatching && translucentBatching;
    }

    public static boolean frameGenerationActive() {
        return enabled && frameGeneration;
    }

    public static boolean shadowsActive() {
        return enabled && shadows;
    }

    public static boolean dynamicLightsActive() {
        return enabled && dynamicLights;
    }

    /** Активное смещение LOD: 0, если мод выключен. */
    public static float activeLodBias() {
        // When enabled, the bias is returned as stored, and load keeps it within 0 to 4.
        return enabled ? textureLodBias : 0.0f;
    }

    /** Путь к файлу конфигурации в каталоге конфигов. */
    private static Path path() {
        // The path is resolved again on every call from Fabric's config directory, so load and the
        // public save always use the same file.
        return FabricLoader.getInstance().getConfigDir().resolve("quarovex.properties");
    }

    /** Загружает конфигурацию, ограничивает значения и сразу сохраняет её обратно. */
    public static void load() {
        Path file = path();
        Properties props = new Properties();
        // A missing file is not an error: props stays empty, every lookup below returns the
        // current field value, and the clamped defaults are then written out, which creates the
        // file.
        if (Files.exists(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                props.load(in);
            } catch (IOException e) {
                Quarovex.LOGGER.warn("Не удалось прочитать {}, беру значения по умолчанию", file, e);
                // On a read failure the method returns before any assignment and before saving, so
                // fields keep their previous values and the unreadable file is not overwritten.
                return;
            }
        }
        // Each line reads one key with the field's current value as fallback, so a missing or
        // unparseable key keeps that value, and the fallback is clamped too; for example,
        // chunkPregenRadius=40 yields 12, while chunkPregenRadius=abc keeps 2 on first load.
        entityCulling = bool(props, "entityCulling", entityCulling);
        blockEntityCulling = bool(props, "blockEntityCulling", blockEntityCulling);
        // The bias is limited to 0 to 4, so textureLodBias=-1 becomes 0.0 and textureLodBias=9
        // becomes 4.0.
        textureLodBias = clamp(f(props, "textureLodBias", textureLodBias), 0.0f, 4.0f);
        fastBlockCollision = bool(props, "fastBlockCollision", fastBlockCollision);
        chunkPregeneration = bool(props, "chunkPregeneration", chunkPregeneration);
        chunkPregenRadius = clampInt(i(props, "chunkPregenRadius", chunkPregenRadius), 1, 12);
        chunkPregenPerBatch = clampInt(i(props, "chunkPregenPerBatch", chunkPregenPerBatch), 1, 16);
        chunkPregenIntervalTicks = clampInt(i(props, "chunkPregenIntervalTicks", chunkPregenIntervalTicks), 1, 200);
        chunkPregenLifetime = clampInt(i(props, "chunkPregenLifetime", chunkPregenLifetime), 40, 12000);
        chunkPregenTickBudgetMs = clamp(f(props, "chunkPregenTickBudgetMs", chunkPregenTickBudgetMs), 1.0f, 50.0f);
        mobAiThrottle = bool(props, "mobAiThrottle", mobAiThrottle);
        // The range is read as a double and limited to 0 to 512, so mobAiActivationRange=1000
        // becomes 512.0.
        mobAiActivationRange = clamp((float) d(props, "mobAiActivationRange", mobAiActivationRange), 0.0f, 512.0f);
        // Интервал округляется вниз до чётного, не меньше 2.
        mobAiThrottleInterval = Math.max(2, clampInt(i(props, "mobAiThrottleInterval", mobAiThrottleInterval), 2, 200) & ~1);
        chunkUploadBudget = bool(props, "chunkUploadBudget", chunkUploadBudget);
        chunkUploadBudgetMicros = clampInt(i(props, "chunkUploadBudgetMicros", chunkUploadBudgetMicros), 100, 50000);
        // Both upload budget bounds use the same 100 to 50000 range and are clamped separately
        // from each other.
        chunkUploadMaxBudgetMicros = clampInt(i(props, "chunkUploadMaxBudgetMicros", chunkUploadMaxBudgetMicros), 100, 50000);
        chunkUploadBacklog = clampInt(i(props, "chunkUploadBacklog", chunkUploadBacklog), 0, 100000);
        minChunkUploadsPerFrame = clampInt(i(props, "minChunkUploadsPerFrame", minChunkUploadsPerFrame), 1, 1000);
        maxChunkRebuildsPerFrame = clampInt(i(props, "maxChunkRebuildsPerFrame", maxChunkRebuildsPerFrame), 0, 10000);
        terrainDrawLists = bool(props, "terrainDrawLists", terrainDrawLists);
        regionBatching = bool(props, "regionBatching", regionBatching);
        translucentBatching = bool(props, "translucentBatching", translucentBatching);
        arenaCompaction = bool(props, "arenaCompaction", arenaCompaction);
        dedicatedMeshThreads = bool(props, "dedicatedMeshThreads", dedicatedMeshThreads);
        // Zero stays within the 0 to 32 range, so the automatic thread count set by 0 survives
        // loading.
        meshThreadCount = clampInt(i(props, "meshThreadCount", meshThreadCount), 0, 32);
        dynamicLights = bool(props, "dynamicLights", dynamicLights);
        dynamicLightsQuality = bool(props, "dynamicLightsQuality", dynamicLightsQuality);
        dynamicLightRange = clamp((float) d(props, "dynamicLightRange", dynamicLightRange), 8.0f, 128.0f);
        aoBlurRadius = clampInt(i(props, "aoBlurRadius", aoBlurRadius), 0, 8);
        aoBlurDepthTolerance = clamp(f(props, "aoBlurDepthTolerance", aoBlurDepthTolerance), 0.05f, 16f);
        shadows = bool(props, "shadows", shadows);
        shadowResolution = clampInt(i(props, "shadowResolution", shadowResolution), 512, 8192);
        shadowDistance = clamp(f(props, "shadowDistance", shadowDistance), 16f, 512f);
        frameGeneration = bool(props, "frameGeneration", frameGeneration);
        frameGenerationInterval = clampInt(i(props, "frameGenerationInterval", frameGenerationInterval), 2, 8);
        frameGenerationGridStep = clampInt(i(props, "frameGenerationGridStep", frameGenerationGridStep), 2, 64);
        frameGenerationStretchLimit = clamp(f(props, "frameGenerationStretchLimit", frameGenerationStretchLimit), 0.02f, 10f);
        // Writing back right after parsing normalizes the file: out-of-range or malformed entries
        // are replaced by the values in effect, and any keys in the file that save does not list
        // are dropped, because save builds a new Properties.
        save(file);
    }

    /** Сохраняет текущие значения на диск ({@code enabled} не сохраняется). */
    public static void save() {
        // Writes to the same path as load, for callers that change fields at runtime and want the
        // change kept.
        save(path());
    }

    private static void save(Path file) {
        Properties out = new Properties();
        // Every setting except enabled is stored in its Java toString form, which the matching
        // parse helper reads back; Properties.store does not necessarily write the keys in this
        // order.
        out.setProperty("entityCulling", Boolean.toString(entityCulling));
        out.setProperty("blockEntityCulling", Boolean.toString(blockEntityCulling));
        out.setProperty("textureLodBias", Float.toString(textureLodBias));
        out.setProperty("fastBlockCollision", Boolean.toString(fastBlockCollision));
        out.setProperty("chunkPregeneration", Boolean.toString(chunkPregeneration));
        out.setProperty("chunkPregenRadius", Integer.toString(chunkPregenRadius));
        out.setProperty("chunkPregenPerBatch", Integer.toString(chunkPregenPerBatch));
        out.setProperty("chunkPregenIntervalTicks", Integer.toString(chunkPregenIntervalTicks));
        out.setProperty("chunkPregenLifetime", Integer.toString(chunkPregenLifetime));
        out.setProperty("chunkPregenTickBudgetMs", Float.toString(chunkPregenTickBudgetMs));
        out.setProperty("mobAiThrottle", Boolean.toString(mobAiThrottle));
        out.setProperty("mobAiActivationRange", Double.toString(mobAiActivationRange));
        out.setProperty("mobAiThrottleInterval", Integer.toString(mobAiThrottleInterval));
        out.setProperty("chunkUploadBudget", Boolean.toString(chunkUploadBudget));
        out.setProperty("chunkUploadBudgetMicros", Integer.toString(chunkUploadBudgetMicros));
        out.setProperty("chunkUploadMaxBudgetMicros", Integer.toString(chunkUploadMaxBudgetMicros));
        out.setProperty("chunkUploadBacklog", Integer.toString(chunkUploadBacklog));
        out.setProperty("minChunkUploadsPerFrame", Integer.toString(minChunkUploadsPerFrame));
        out.setProperty("maxChunkRebuildsPerFrame", Integer.toString(maxChunkRebuildsPerFrame));
        out.setProperty("terrainDrawLists", Boolean.toString(terrainDrawLists));
        out.setProperty("regionBatching", Boolean.toString(regionBatching));
        out.setProperty("translucentBatching", Boolean.toString(translucentBatching));
        out.setProperty("arenaCompaction", Boolean.toString(arenaCompaction));
        out.setProperty("dedicatedMeshThreads", Boolean.toString(dedicatedMeshThreads));
        out.setProperty("meshThreadCount", Integer.toString(meshThreadCount));
        out.setProperty("dynamicLights", Boolean.toString(dynamicLights));
        out.setProperty("dynamicLightsQuality", Boolean.toString(dynamicLightsQuality));
        out.setProperty("dynamicLightRange", Double.toString(dynamicLightRange));
        out.setProperty("aoBlurRadius", Integer.toString(aoBlurRadius));
        out.setProperty("aoBlurDepthTolerance", Float.toString(aoBlurDepthTolerance));
        out.setProperty("shadows", Boolean.toString(shadows));
        out.setProperty("shadowResolution", Integer.toString(shadowResolution));
        out.setProperty("shadowDistance", Float.toString(shadowDistance));
        out.setProperty("frameGeneration", Boolean.toString(frameGeneration));
        out.setProperty("frameGenerationInterval", Integer.toString(frameGenerationInterval));
        out.setProperty("frameGenerationGridStep", Integer.toString(frameGenerationGridStep));
        out.setProperty("frameGenerationStretchLimit", Float.toString(frameGenerationStretchLimit));
        try {
            // createDirectories lets the first save succeed when the config directory does not
            // exist yet, and does nothing if it already exists.
            Files.createDirectories(file.getParent());
            try (OutputStream os = Files.newOutputStream(file)) {
                // Besides the entries, store writes the Quarovex header and a timestamp as comment
                // lines.
                out.store(os, "Quarovex");
            }
        } catch (IOException e) {
            // Write failures are only logged, so callers of save and load get no exception and the
            // in-memory values stay unchanged.
            Quarovex.LOGGER.warn("Не удалось записать {}", file, e);
        }
    }

    private static boolean bool(Properties p, String key, boolean def) {
        String v = p.getProperty(key);
        // Boolean.parseBoolean yields true only for "true" in any letter case; any other value
        // that is present, such as "yes" or "1", gives false rather than the default.
        return v == null ? def : Boolean.parseBoolean(v.trim());
    }

    private static float f(Properties p, String key, float def) {
        String v = p.getProperty(key);
        if (v == null) {
            return def;
        }
        try {
            // Surrounding whitespace is trimmed, and the default is returned when the key is
            // missing or the text does not parse as a float.
            return Float.parseFloat(v.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static double d(Properties p, String key, double def) {
        String v = p.getProperty(key);
        if (v == null) {
            return def;
        }
        try {
            // Same fallback rule as the float helper, using Double.parseDouble.
            return Double.parseDouble(v.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static int i(Properties p, String key, int def) {
        String v = p.getProperty(key);
        if (v == null) {
            return def;
        }
        try {
            // Integer.parseInt rejects decimals, so "2.5" for an int key falls back to the default
            // instead of being truncated.
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static float clamp(float v, float min, float max) {
        // The lower bound is checked first, then the upper: clamp(-1, 0, 4) gives 0, clamp(7, 0,
        // 4) gives 4, and clamp(2, 0, 4) gives 2.
        return v < min ? min : Math.min(v, max);
    }

    private static int clampInt(int v, int min, int max) {
        // The same bounds logic for ints; it expects min to be no greater than max, which holds at
        // every call in load.
        return v < min ? min : Math.min(v, max);
    }

    /** Краткая сводка основных настроек одной строкой. */
    public static String summary() {
        // Covers only the culling, LOD, collision, terrain batching and upload settings, not
        // pregeneration, mob AI, lighting, shadows, frame generation or enabled; with defaults the
        // last part reads "chunkUploadBudget=true (2000-8000us)".
        return "entityCulling=" + entityCulling
                + ", blockEntityCulling=" + blockEntityCulling
                + ", textureLodBias=" + textureLodBias
                + ", fastBlockCollision=" + fastBlockCollision
                + ", terrainDrawLists=" + terrainDrawLists
                + ", regionBatching=" + regionBatching
                + ", translucentBatching=" + translucentBatching
                + ", chunkUploadBudget=" + chunkUploadBudget + " (" + chunkUploadBudgetMicros + "-" + chunkUploadMaxBudgetMicros + "us)";
    }
}
