/*
 * Parses the client-side /quarovex chat command by hand and dispatches its subcommands to the
 * config, terrain batching, shader pack and post-process code. Every outcome is reported in chat,
 * or in the log when field_1705 is null. handle returns false for anything that is not this
 * command, so other commands can be passed on. Switching on or off and reloading share one order:
 * mark batching dirty, invalidate visible sections, reapply the atlas LOD bias, then rebuild
 * terrain. registerSuggestions only supplies literals for autocompletion, and handle does the
 * actual dispatch.
 */
package com.quarovex.command;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.quarovex.Quarovex;
import com.quarovex.config.QuarovexConfig;
import com.quarovex.render.TerrainBatchState;
import com.quarovex.render.VisibleSections;
import com.quarovex.render.region.RegionManager;
import com.quarovex.shader.PostProcessStage;
import com.quarovex.shader.ShaderPackManager;

import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_1059;
import net.minecraft.class_124;
import net.minecraft.class_2172;
import net.minecraft.class_2561;
import net.minecraft.class_310;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;

/**
 * Клиентская чатовая команда Quarovex:
 * /quarovex on | off | status | reload | shader | post.
 */
public final class QuarovexCommand {
    /**
     * Matched case-insensitively against the first word, and also used as the root literal for
     * suggestions.
     */
    public static final String NAME = "quarovex";

    private QuarovexCommand() {
    }

    /**
     * Обрабатывает команду, если она начинается с NAME. true: обработано.
     */
    public static boolean handle(String rawCommand) {
        // The leading slash is optional, so "/quarovex on" and "quarovex on" both match.
        String command = rawCommand.startsWith("/") ? rawCommand.substring(1) : rawCommand;
        // trim убирает ведущие пробелы: без него split отдал бы массив
        // с пустым [0], и команда не была бы распознана
        String[] parts = command.trim().split("\\s+");
        // A blank input becomes [""], which fails the name check and returns false.
        if (parts.length == 0 || !parts[0].equalsIgnoreCase(NAME)) {
            return false;
        }

        // A bare /quarovex defaults to status. The argument is lower-cased with Locale.ROOT, so
        // "ON" matches whatever the default locale is. Words beyond those read here are ignored.
        String argument = parts.length > 1 ? parts[1].toLowerCase(Locale.ROOT) : "status";
        switch (argument) {
            case "on" -> setEnabled(true);
            case "off" -> setEnabled(false);
            case "status" -> feedback(status(), QuarovexConfig.enabled ? class_124.field_1060 : class_124.field_1080);
            case "reload" -> reload();
            // shader and post default to list when no name follows. post also passes its fourth
            // word, or an empty string when it is absent.
            case "shader" -> shader(parts.length > 2 ? parts[2] : "list");
            case "post" -> post(parts.length > 2 ? parts[2] : "list",
                    parts.length > 3 ? parts[3] : "");
            default -> feedback("Использование: /quarovex on | off | status | reload | shader | post", class_124.field_1061);
        }
        // Returns true even for an unknown subcommand, because the usage text has already been
        // shown.
        return true;
    }

    private static void setEnabled(boolean enabled) {
        // Asking for the current state only reports status and skips invalidation, the LOD bias
        // and the rebuild.
        if (QuarovexConfig.enabled == enabled) {
            feedback(status(), class_124.field_1080);
            return;
        }

        // The flag is assigned before the steps below, which read config state such as
        // activeLodBias.
        QuarovexConfig.enabled = enabled;
        TerrainBatchState.markDirty();
        VisibleSections.invalidate();
        applyLodBias();
        rebuildTerrain();
        feedback(enabled ? "Quarovex включён" : "Quarovex выключен (ванильное поведение)",
                enabled ? class_124.field_1060 : class_124.field_1054);
    }

    /**
     * Перестраивает всю видимую геометрию; без загруженного мира ничего не делает.
     */
    private static void rebuildTerrain() {
        class_310 client = class_310.method_1551();

        if (client.field_1687 == null) {
            return;
        }
        RegionManager.clear();
        client.field_1769.method_3279();
    }

    private static void shader(String argument) {
        // off and list are checked before pack names, so a pack with either name cannot be
        // selected here.
        if (argument.equalsIgnoreCase("off")) {
            ShaderPackManager.disable();
            feedback("Шейдерный пак выключен, террейн рисуется ванильным шейдером", class_124.field_1054);
            return;
        }
        if (argument.equalsIgnoreCase("list")) {
            // The folder is created first so that the empty-list hint names a path that exists.
            ShaderPackManager.ensureFolder();
            List<String> packs = ShaderPackManager.list();
            String active = ShaderPackManager.getActiveName();
            if (packs.isEmpty()) {
                feedback("Паков нет. Положите .fsh в " + ShaderPackManager.folder(), class_124.field_1080);
                return;
            }
            feedback("Паки: " + String.join(", ", packs)
                    + (active == null ? " (ни один не включён)" : " | активен: " + active), class_124.field_1075);
            return;
        }

        // без батчинга регионов выбранный пак ничего не рисовал бы, поэтому сообщаем об этом
        if (!QuarovexConfig.regionBatchingActive()) {
            feedback("Шейдерные паки работают только при включённом regionBatching: "
                    + "террейн рисует Quarovex, а ванильным путём подменить шейдер нечем", class_124.field_1061);
            return;
        }

        // On failure the full error text goes to the log and only its first line goes to chat.
        String error = ShaderPackManager.select(argument);

        if (error == null) {
            feedback("Шейдерный пак включён: " + argument, class_124.field_1060);
        } else {
            Quarovex.LOGGER.warn("Пак {} не заработал:\n{}", argument, error);
            feedback("Пак не заработал, подробности в логе: "
                    + error.lines().findFirst().orElse(""), class_124.field_1061);
        }
    }

    /**
     * Цепочка последовательных пост-шейдеров поверх кадра. Имя без подкоманды
     * заменяет цепочку, add/remove правят её, off гасит, list показывает паки и
     * текущую цепочку.
     */
    private static void post(String argument, String second) {
        // As in shader, off and list take priority over pack names.
        if (argument.equalsIgnoreCase("off")) {
            PostProcessStage.disable();
            feedback("Пост-эффекты выключены", class_124.field_1054);
            return;
        }
        if (argument.equalsIgnoreCase("list")) {
            ShaderPackManager.ensureFolder();
            List<String> packs = ShaderPackManager.listPost();
            String active = PostProcessStage.getActiveName();
            if (packs.isEmpty()) {
                feedback("Пост-эффектов нет. Положите .post.fsh в " + ShaderPackManager.folder(), class_124.field_1080);
                return;
            }
            feedback("Пост-эффекты: " + String.join(", ", packs)
                    + (active == null ? " (ни один не включён)" : " | цепочка: " + active), class_124.field_1075);
            return;
        }
        if (argument.equalsIgnoreCase("add") || argument.equalsIgnoreCase("remove")) {
            // add and remove need a name; without one, the usage line repeats the subcommand in
            // lower case.
            if (second.isEmpty()) {
                feedback("Использование: /quarovex post " + argument.toLowerCase(Locale.ROOT) + " <имя>", class_124.field_1061);
                return;
            }
            if (argument.equalsIgnoreCase("remove")) {
                // remove takes only the name and skips the resolvePost lookup that add and replace
                // go through.
                boolean removed = PostProcessStage.remove(second);
                feedback(removed ? "Убран из цепочки: " + second : "В цепочке нет: " + second,
                        removed ? class_124.field_1054 : class_124.field_1061);
                return;
            }
            applyPost(second, false);
            return;
        }
        // Any other word is taken as a pack name that replaces the whole chain.
        applyPost(argument, true);
    }

    private static void applyPost(String name, boolean replace) {
        // replace decides between select and add. In both cases a missing file stops here, before
        // PostProcessStage is touched.
        Path file = ShaderPackManager.resolvePost(name);
        if (file == null) {
            feedback("Пост-эффект не найден: " + name, class_124.field_1061);
            return;
        }
        String error = replace
                ? PostProcessStage.select(file, name)
                : PostProcessStage.add(file, name);
        if (error == null) {
            // On success the reply shows the resulting chain as reported by getActiveName.
            feedback("Цепочка: " + PostProcessStage.getActiveName(), class_124.field_1060);
        } else {
            Quarovex.LOGGER.warn("Пост-эффект {} не заработал:\n{}", name, error);
            feedback("Не заработал, подробности в логе: "
                    + error.lines().findFirst().orElse(""), class_124.field_1061);
        }
    }

    private static void reload() {
        // The config loads first because every later step reads it. ShaderPackManager.reload runs
        // just before the rebuild, so the new geometry is drawn with the reloaded packs.
        QuarovexConfig.load();
        TerrainBatchState.markDirty();
        VisibleSections.invalidate();
        applyLodBias();
        ShaderPackManager.reload();
        rebuildTerrain();
        feedback("Конфиг перечитан. " + status(), class_124.field_1075);
    }

    /**
     * Применяет текущий LOD bias к атласу блоков; вне рендер-потока
     * откладывает вызов на него.
     */
    private static void applyLodBias() {
        // When deferred, the recorded call re-enters this method on the render thread, where the
        // check passes and the GL calls run.
        if (!RenderSystem.isOnRenderThread()) {
            RenderSystem.recordRenderCall(QuarovexCommand::applyLodBias);
            return;
        }

        class_310 client = class_310.method_1551();

        // If either lookup returns null, the method ends without touching GL state.
        if (client.method_1554() == null) {
            return;
        }
        class_1059 atlas = client.method_1554().method_24153(class_1059.field_5275);

        if (atlas == null) {
            return;
        }
        // The atlas is bound so that glTexParameterf sets GL_TEXTURE_LOD_BIAS on it through
        // GL_TEXTURE_2D, and it stays bound afterwards.
        RenderSystem.bindTexture(atlas.method_4624());
        GL11.glTexParameterf(
                GL11.GL_TEXTURE_2D,
                GL14.GL_TEXTURE_LOD_BIAS,
                QuarovexConfig.activeLodBias());
    }

    private static String status() {
        // For example, it produces "Quarovex включён. " followed by QuarovexConfig.summary().
        return (QuarovexConfig.enabled ? "Quarovex включён" : "Quarovex выключен") + ". " + QuarovexConfig.summary();
    }

    private static void feedback(String message, class_124 color) {
        class_310 client = class_310.method_1551();

        // без HUD чата нет; пишем в лог, чтобы действие не проходило молча
        if (client.field_1705 == null) {
            Quarovex.LOGGER.info(message);
            return;
        }
        // Each message gets the "[Quarovex] " prefix and is styled with the given class_124 value.
        client.field_1705.method_1743().method_1812(
                class_2561.method_43470("[Quarovex] " + message).method_27692(color));
    }

    /** Регистрирует дерево команды для автодополнения. */
    public static void registerSuggestions(CommandDispatcher<class_2172> dispatcher) {
        // The tree holds only literals, with no executes or arguments, so pack names are never
        // suggested and every command still runs through handle.
        dispatcher.register(
                LiteralArgumentBuilder.<class_2172>literal(NAME)
                        .then(LiteralArgumentBuilder.literal("on"))
                        .then(LiteralArgumentBuilder.literal("off"))
                        .then(LiteralArgumentBuilder.literal("status"))
                        .then(LiteralArgumentBuilder.literal("reload"))
                        .then(LiteralArgumentBuilder.<class_2172>literal("shader")
                                .then(LiteralArgumentBuilder.literal("list"))
                                .then(LiteralArgumentBuilder.literal("off")))
                        .then(LiteralArgumentBuilder.<class_2172>literal("post")
                                .then(LiteralArgumentBuilder.literal("list"))
                                .then(LiteralArgumentBuilder.literal("off"))
                                .then(LiteralArgumentBuilder.literal("add"))
                                .then(LiteralArgumentBuilder.literal("remove"))));
    }
}
