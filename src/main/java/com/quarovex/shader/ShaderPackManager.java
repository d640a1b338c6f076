/*
 * Finds shader packs in a shaderpacks folder under the game directory and keeps one compiled
 * terrain program active in static fields. Files ending in .fsh or .glsl are plain packs, and
 * those with .post before the extension are post packs. select reads a pack, checks that it
 * defines quarovex_fragment, wraps it with TerrainShaderSource.buildFragment and compiles it
 * against a fixed vertex shader. Only after that does it replace the previous program. reload and
 * onResourceReload recompile using the stored name, and select and disable must run on the render
 * thread.
 */
package com.quarovex.shader;

import com.mojang.blaze3d.systems.RenderSystem;
import com.quarovex.Quarovex;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;

import org.jetbrains.annotations.Nullable;

/**
 * Шейдерные паки: папка {@code shaderpacks} в каталоге игры и список
 * доступных паков для меню. Активный пак один — его программа
 * пересобирается при каждом обновлении ресурсов. Пост-паки лежат в той же
 * папке с суффиксом {@code .post}.
 */
public final class ShaderPackManager {

    private static final String FOLDER = "shaderpacks";

    private ShaderPackManager() {
    }

    /**
     * The path is resolved against the game directory on every call and is never cached.
     */
    public static Path folder() {
        return FabricLoader.getInstance().getGameDir().resolve(FOLDER);
    }

    /** Имена паков в папке (без расширения), по алфавиту. */
    public static List<String> list() {
        Path folder = folder();
        List<String> names = new ArrayList<>();
        // A missing folder yields an empty list rather than an error.
        if (!Files.isDirectory(folder)) {
            return names;
        }
        // The try-with-resources closes the directory stream. On an IOException the failure is
        // logged and the method returns whatever names were added before it.
        try (Stream<Path> files = Files.list(folder)) {
            // For example, water.fsh gives water, while bloom.post.fsh is dropped here. If
            // water.fsh and water.glsl both exist, water appears twice, because duplicates are not
            // removed.
            files.filter(Files::isRegularFile)
                    .map(path -> path.getFileName().toString())
                    .filter(name -> name.endsWith(".fsh") || name.endsWith(".glsl"))
                    .filter(name -> !isPost(name))
                    .map(ShaderPackManager::stripExtension)
                    .sorted(Comparator.naturalOrder())
                    .forEach(names::add);
        } catch (IOException e) {
            Quarovex.LOGGER.warn("Не удалось прочитать {}", folder, e);
        }
        return names;
    }

    /** Имена пост-паков ({@code <имя>.post.fsh}), по алфавиту. */
    public static List<String> listPost() {
        Path folder = folder();
        List<String> names = new ArrayList<>();
        if (!Files.isDirectory(folder)) {
            return names;
        }
        try (Stream<Path> files = Files.list(folder)) {
            // This is the same pipeline with the post filter inverted, so bloom.post.glsl gives
            // bloom.
            files.filter(Files::isRegularFile)
                    .map(path -> path.getFileName().toString())
                    .filter(name -> name.endsWith(".fsh") || name.endsWith(".glsl"))
                    .filter(ShaderPackManager::isPost)
                    .map(ShaderPackManager::stripExtension)
                    .sorted(Comparator.naturalOrder())
                    .forEach(names::add);
        } catch (IOException e) {
            Quarovex.LOGGER.warn("Не удалось прочитать {}", folder, e);
        }
        return names;
    }

    private static boolean isPost(String fileName) {
        // A post file also ends in .fsh or .glsl, so it passes the extension filter. That is why
        // list has to exclude it explicitly.
        return fileName.endsWith(".post.fsh") || fileName.endsWith(".post.glsl");
    }

    private static String stripExtension(String fileName) {
        // Callers only pass names that end in .fsh or .glsl, so a dot is always found. Only the
        // last extension and then one .post suffix are removed: bloom.post.fsh becomes bloom.post
        // and then bloom, while a.b.fsh stays a.b.
        String name = fileName.substring(0, fileName.lastIndexOf('.'));
        return name.endsWith(".post") ? name.substring(0, name.length() - ".post".length()) : name;
    }

    /** Файл пост-пака с данным именем — {@code .post.fsh} или {@code .post.glsl}. */
    @Nullable
    public static Path resolvePost(String name) {
        Path folder = folder();
        // When both files exist, .post.fsh is checked first and wins over .post.glsl.
        for (String extension : new String[]{".post.fsh", ".post.glsl"}) {
            Path candidate = folder.resolve(name + extension);
            if (Files.isRegularFile(candidate)) {
                return candidate;
            }
        }
        return null;
    }

    // --- Активный пак ---

    @Nullable
    private static TerrainShaderProgram active;
    /**
     * select and disable always change this together with active. A non-null name therefore
     * belongs to a program that compiled successfully, and reload paths recompile from it.
     */
    @Nullable
    private static String activeName;

    @Nullable
    public static TerrainShaderProgram getActive() {
        return active;
    }

    @Nullable
    public static String getActiveName() {
        return activeName;
    }

    /**
     * The program is closed before the reference is dropped. With nothing active, the call only
     * clears the name.
     */
    public static void disable() {
        RenderSystem.assertOnRenderThread();
        if (active != null) {
            active.close();
            active = null;
        }
        activeName = null;
    }

    /**
     * Включить пак по имени. Возвращает {@code null} при успехе либо
     * строку-причину при неудаче.
     */
    @Nullable
    public static String select(String name) {
        RenderSystem.assertOnRenderThread();
        // resolve never returns post packs, so a post pack's name is reported as not found.
        Path file = resolve(name);
        if (file == null) {
            return "Пак не найден: " + name;
        }
        String source;
        try {
            source = Files.readString(file);
        } catch (IOException e) {
            return "Не удалось прочитать " + file.getFileName() + ": " + e.getMessage();
        }
        // This is a plain substring test, so a mention in a comment also passes. A real missing or
        // broken function only shows up when the program is compiled.
        if (!source.contains("quarovex_fragment")) {
            return "В паке нет функции quarovex_fragment()";
        }
        // The vertex stage is the same for every pack. It fills the standard outputs and also the
        // quarovex_ values a pack can read. As a worked example, a UV2 of (240, 120) gives a
        // quarovex_LightCoord of (1.0, 0.5), and values above 240 are clamped to 1.
        String vertex = """
                #version 150

                in vec3 Position;
                in vec4 Color;
                in vec2 UV0;
                in ivec2 UV2;
                in vec3 Normal;

                uniform sampler2D Sampler2;
                uniform mat4 ModelViewMat;
                uniform mat4 ProjMat;
                uniform vec3 ChunkOffset;
                uniform int FogShape;

                out float vertexDistance;
                out vec4 vertexColor;
                out vec2 texCoord0;
                out vec4 normal;
                out vec3 quarovex_CameraRelativePos;
                out vec3 quarovex_Normal;
                out vec4 quarovex_TintColor;
                out vec2 quarovex_LightCoord;

                float fog_distance(mat4 modelViewMat, vec3 pos, int shape) {
                    if (shape == 0) {
                        return length((modelViewMat * vec4(pos, 1.0)).xyz);
                    } else {
                        float distXZ = length((modelViewMat * vec4(pos.x, 0.0, pos.z, 1.0)).xyz);
                        float distY = length((modelViewMat * vec4(0.0, pos.y, 0.0, 1.0)).xyz);
                        return max(distXZ, distY);
                    }
                }

                vec4 minecraft_sample_lightmap(sampler2D lightMap, ivec2 uv) {
                    return texture(lightMap, clamp(uv / 256.0, vec2(0.5 / 16.0), vec2(15.5 / 16.0)));
                }

                void main() {
                    vec3 pos = Position + ChunkOffset;
                    gl_Position = ProjMat * ModelViewMat * vec4(pos, 1.0);

                    vertexDistance = fog_distance(ModelViewMat, pos, FogShape);
                    vertexColor = Color * minecraft_sample_lightmap(Sampler2, UV2);
                    texCoord0 = UV0;
                    normal = ProjMat * ModelViewMat * vec4(Normal, 0.0);

                    quarovex_CameraRelativePos = pos;
                    // Геометрия чанков не поворачивается, поэтому атрибут Normal и есть
                    // направление в мировых осях — на нём можно считать освещение.
                    quarovex_Normal = Normal;
                    // Цвет вершины до умножения на лайтмап: в нём затенение граней,
                    // ambient occlusion сглаженного освещения и тинт биома.
                    quarovex_TintColor = Color;
                    // Свет от блоков и свет неба по отдельности, каждый 0..1.
                    quarovex_LightCoord = clamp(vec2(UV2) / 240.0, 0.0, 1.0);
                }
                """;
        // The pack source only supplies quarovex_fragment, and buildFragment produces the complete
        // fragment shader around it.
        String fragment = TerrainShaderSource.buildFragment(source);
        TerrainShaderProgram compiled;
        try {
            // If compilation fails, the message is returned before disable runs, so the previously
            // active program and name stay in use.
            compiled = TerrainShaderProgram.compile(vertex, fragment);
        } catch (TerrainShaderProgram.ShaderCompileException e) {
            return e.getMessage();
        }
        // disable must run before the assignments below. Calling it afterwards would close the
        // newly compiled program and clear its name.
        disable();
        active = compiled;
        activeName = name;
        Quarovex.LOGGER.info("Шейдерный пак включён: {}", name);
        return null;
    }

    /** Файл пака с данным именем (без расширения) — {@code .fsh} или {@code .glsl}. */
    @Nullable
    private static Path resolve(String name) {
        Path folder = folder();
        for (String extension : new String[]{".fsh", ".glsl"}) {
            Path candidate = folder.resolve(name + extension);
            // Пост-паки основным паком не выбираются.
            if (Files.isRegularFile(candidate) && !isPost(candidate.getFileName().toString())) {
                return candidate;
            }
        }
        return null;
    }

    /** Перечитать и пересобрать активный пак. */
    @Nullable
    public static String reload() {
        // This returns null when no pack is active, and otherwise returns the result of select for
        // the stored name.
        return activeName == null ? null : select(activeName);
    }

    /** Пересобирает активный пак при обновлении ресурсов. */
    public static void onResourceReload() {
        if (activeName != null) {
            // If the rebuild fails, select has not touched the old program, so it stays active.
            // activeName is also unchanged, so the next resource reload tries again.
            String error = select(activeName);
            if (error != null) {
                Quarovex.LOGGER.warn("Пак {} не заработал:\n{}", activeName, error);
            }
        }
    }

    /** Создаёт папку паков с примером, если её ещё нет. */
    public static void ensureFolder() {
        Path folder = folder();
        // An existing folder is left alone, and a deleted example.fsh is not recreated.
        if (Files.isDirectory(folder)) {
            return;
        }
        try {
            Files.createDirectories(folder);
            // The example shows the contract a pack follows, which is one quarovex_fragment
            // function returning a color. A mix factor of 1.15 pushes each channel 15 percent
            // further away from its luminance gray.
            String example = "// Пример шейдерного пака для Quarovex.\n"
                    + "//\n"
                    + "// Пак определяет одну функцию, которая возвращает цвет пикселя блока.\n"
                    + "// Альфа-тест и туман Quarovex применит сам, объявлять их не нужно.\n"
                    + "//\n"
                    + "// Доступно:\n"
                    + "//   sampler2D Sampler0                 атлас блоков\n"
                    + "//   vec4  vertexColor                  цвет вершины, уже умноженный на свет\n"
                    + "//   vec2  texCoord0                    координаты в атласе\n"
                    + "//   vec4  normal                       нормаль\n"
                    + "//   float vertexDistance               расстояние до камеры\n"
                    + "//   vec3  quarovex_CameraRelativePos     позиция относительно камеры\n"
                    + "//   float QuarovexTime                   время игры в тиках, для анимации\n"
                    + "//   vec4  ColorModulator, FogColor\n"
                    + "//   float FogStart, FogEnd, AlphaCutoff\n"
                    + "//\n"
                    + "// Помощники: linear_fog(...), linear_fog_fade(...)\n"
                    + "\n"
                    + "vec4 quarovex_fragment() {\n"
                    + "    vec4 color = texture(Sampler0, texCoord0) * vertexColor * ColorModulator;\n"
                    + "\n"
                    + "    // Лёгкое усиление насыщенности — уберите, чтобы получить ванильную картинку.\n"
                    + "    float gray = dot(color.rgb, vec3(0.299, 0.587, 0.114));\n"
                    + "    color.rgb = mix(vec3(gray), color.rgb, 1.15);\n"
                    + "\n"
                    + "    return color;\n"
                    + "}\n";
            // The example file is written only when the folder has just been created.
            Files.writeString(folder.resolve("example.fsh"), example);
        } catch (IOException e) {
            // A creation or write failure is logged instead of thrown, and list then returns an
            // empty list while the folder is missing.
            Quarovex.LOGGER.warn("Не удалось создать {}", folder, e);
        }
    }
}
