/*
 * A settings screen whose toggles write straight into QuarovexConfig fields. On every change it
 * saves the config and marks terrain batching and visible sections for recomputation. Two cycle
 * buttons step the terrain shader and the post effect from off through each installed pack in list
 * order, using nextIn to choose the next name and showing the first line of any error in chat. The
 * region-batching toggle and the reload button also go through rebuildTerrain, which clears
 * regions and triggers a terrain rebuild when field_1687 is set. Closing the screen saves the
 * config again and hands control back to the parent screen.
 */
package com.quarovex.client.gui;

import com.quarovex.config.QuarovexConfig;
import com.quarovex.render.TerrainBatchState;
import com.quarovex.render.VisibleSections;
import com.quarovex.render.region.RegionManager;
import com.quarovex.shader.PostProcessStage;
import com.quarovex.shader.ShaderPackManager;

import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.class_124;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5676;

import org.jetbrains.annotations.Nullable;

/**
 * Экран настроек Quarovex. Переключает опции рантайма и позволяет
 * листать установленные шейдерные паки.
 */
public class QuarovexSettingsScreen extends class_437 {
    /**
     * This is the vertical step between toggle rows; the cycle row and the action row use a larger
     * step of 30.
     */
    private static final int ROW_HEIGHT = 24;

    /**
     * This may be null, and it is passed unchanged to method_1507 when the screen closes.
     */
    @Nullable
    private final class_437 parent;

    public QuarovexSettingsScreen(@Nullable class_437 parent) {
        super(class_2561.method_43470("Quarovex"));
        this.parent = parent;
    }

    /**
     * y starts at 40 and grows by 24 per toggle row, giving rows at 40, 64, 88 and 112; it then
     * grows by 30 twice, so the cycle buttons sit at 142 and the action buttons at 172.
     */
    @Override
    protected void method_25426() {
        // These are two columns centred on field_22789, each 150 wide. With field_22789 of 400,
        // left is 46 and right is 204, so the left column ends at 196 and leaves an 8-pixel gap.
        int left = this.field_22789 / 2 - 154;
        int right = this.field_22789 / 2 + 4;
        int y = 40;

        // This lambda runs inside addToggle's callback before save and invalidation, so
        // rebuildTerrain already sees the new flag.
        addToggle(left, y, "Отрисовка регионами", QuarovexConfig.regionBatching, value -> {
            // Смена режима отрисовки требует пересборки видимого террейна.
            QuarovexConfig.regionBatching = value;
            rebuildTerrain();
        });
        // The remaining toggles only assign their flag; addToggle adds the saving and
        // invalidation.
        addToggle(right, y, "Куллинг сущностей", QuarovexConfig.entityCulling,
                value -> QuarovexConfig.entityCulling = value);
        y += ROW_HEIGHT;

        addToggle(left, y, "Куллинг block entities", QuarovexConfig.blockEntityCulling,
                value -> QuarovexConfig.blockEntityCulling = value);
        addToggle(right, y, "Бюджет загрузки чанков", QuarovexConfig.chunkUploadBudget,
                value -> QuarovexConfig.chunkUploadBudget = value);
        y += ROW_HEIGHT;

        addToggle(left, y, "Карта теней", QuarovexConfig.shadows,
                value -> QuarovexConfig.shadows = value);
        addToggle(right, y, "Генерация кадров", QuarovexConfig.frameGeneration,
                value -> QuarovexConfig.frameGeneration = value);
        y += ROW_HEIGHT;

        addToggle(left, y, "Свет от предметов", QuarovexConfig.dynamicLights,
                value -> QuarovexConfig.dynamicLights = value);
        addToggle(right, y, "Проверять стены", QuarovexConfig.dynamicLightsQuality,
                value -> QuarovexConfig.dynamicLightsQuality = value);
        y += 30;

        addShaderCycle(left, y);
        addPostCycle(right, y);
        y += 30;

        this.method_37063(class_4185.method_46430(class_2561.method_43470("Открыть папку паков"),
                button -> openFolder()).method_46434(left, y, 150, 20).method_46431());
        // Toggles read their starting state from the config only when they are created here, so
        // after load the widgets must be rebuilt to show the reloaded values.
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Перечитать конфиг"),
                button -> {
            QuarovexConfig.load();
            rebuildTerrain();
            this.method_41843();
        }).method_46434(right, y, 150, 20).method_46431());

        // Done is placed at field_22790 - 32 and goes through method_25419, so it saves the config
        // like any other close.
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Готово"),
                button -> method_25419()).method_46434(this.field_22789 / 2 - 100, this.field_22790 - 32, 200, 20).method_46431());
    }

    /** Переключатель, применяющий значение сразу, без кнопки «применить». */
    private void addToggle(int x, int y, String label, boolean value, Consumer<Boolean> setter) {
        // value is only the starting state; the callback receives the new value and applies it at
        // once.
        this.method_37063(class_5676.method_32613(value)
                .method_32617(x, y, 150, 20, class_2561.method_43470(label), (button, newValue) -> {
                    // The setter runs first so that the save and invalidation see the new value.
                    // Every toggle saves the whole config and marks batching and visible sections
                    // dirty, even when its flag has nothing to do with terrain.
                    setter.accept(newValue);
                    QuarovexConfig.save();
                    TerrainBatchState.markDirty();
                    VisibleSections.invalidate();
                }));
    }

    /** Одна кнопка выбирает терреин-шейдер по полному циклу: выкл → паки по кругу. */
    private void addShaderCycle(int x, int y) {
        // The pack list and the label are captured once, when the button is built. The click
        // handler reads the active name afresh but keeps cycling through this captured list.
        List<String> packs = ShaderPackManager.list();
        String active = ShaderPackManager.getActiveName();
        String label = "Шейдер блоков: " + (active == null ? "выключен" : active);

        this.method_37063(class_4185.method_46430(class_2561.method_43470(label), button -> {
            // Worked example with packs [a, b]: off gives a, a gives b, and b gives null, which
            // disables the shader. An active name missing from the list also gives null.
            String next = nextIn(packs, ShaderPackManager.getActiveName());
            if (next == null) {
                ShaderPackManager.disable();
            } else {
                // select returns null on success or an error text, and reportError shows only that
                // text's first line.
                String error = ShaderPackManager.select(next);
                if (error != null) {
                    reportError(error);
                }
            }
            // This runs after every click, including a failed select, because the label text is
            // computed only when the button is created.
            this.method_41843();
        }).method_46434(x, y, 150, 20).method_46431());
    }

    /** Кнопка цепочки экранных постов: полный цикл, как у терреина. */
    private void addPostCycle(int x, int y) {
        List<String> packs = ShaderPackManager.listPost();
        String active = PostProcessStage.getActiveName();
        String label = "Пост-эффект: " + (active == null ? "выключен" : active);

        this.method_37063(class_4185.method_46430(class_2561.method_43470(label), button -> {
            // If the active post name matches no single listed pack, indexOf fails and the click
            // turns post effects off.
            String next = nextIn(packs, PostProcessStage.getActiveName());
            if (next == null) {
                PostProcessStage.disable();
            } else {
                // A null path becomes a fixed not-found message, and PostProcessStage.select is
                // skipped in that case.
                Path file = ShaderPackManager.resolvePost(next);
                String error = file == null
                        ? "Файл не найден"
                        : PostProcessStage.select(file, next);
                if (error != null) {
                    reportError(error);
                }
            }
            this.method_41843();
        }).method_46434(x, y, 150, 20).method_46431());
    }

    /** Следующий по кругу после current; null после последнего означает выкл. */
    @Nullable
    private static String nextIn(List<String> packs, @Nullable String current) {
        // An empty list always yields null, so both buttons can only switch off.
        if (packs.isEmpty()) {
            return null;
        }
        // When nothing is active, the cycle starts at the first pack.
        if (current == null) {
            return packs.get(0);
        }
        int index = packs.indexOf(current);
        // The last pack and any unknown name both fall through to null, which callers treat as
        // off. With duplicate names, indexOf picks the first occurrence.
        return index >= 0 && index + 1 < packs.size() ? packs.get(index + 1) : null;
    }

    /**
     * Only the first line of the error is shown. An empty error leaves just the prefix, and the
     * message is dropped when field_1724 is null.
     */
    private void reportError(String error) {
        class_310 client = class_310.method_1551();

        if (client.field_1724 != null) {
            client.field_1724.method_7353(
                    class_2561.method_43470("[Quarovex] " + error.lines().findFirst().orElse("")).method_27692(class_124.field_1061),
                    false);
        }
    }

    /**
     * This marks batching dirty even when field_1687 is null. Region clearing and
     * field_1769.method_3279 happen only when field_1687 is set.
     */
    private static void rebuildTerrain() {
        class_310 client = class_310.method_1551();

        TerrainBatchState.markDirty();
        if (client.field_1687 != null) {
            RegionManager.clear();
            client.field_1769.method_3279();
        }
    }

    /**
     * ensureFolder runs first so that the URI handed to class_156.method_668 points at an existing
     * directory.
     */
    private void openFolder() {
        ShaderPackManager.ensureFolder();
        class_156.method_668().method_673(ShaderPackManager.folder().toUri());
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Draws the background, then the title at y 16 and the frame-generation hint 50 above
        // field_22790. The superclass render runs last, after this text.
        this.method_25420(context);
        context.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, 16, 0xFFFFFF);
        context.method_27534(this.field_22793,
                class_2561.method_43470("Генерация кадров помогает только при упоре в процессор").method_27692(class_124.field_1063),
                this.field_22789 / 2, this.field_22790 - 50, 0xAAAAAA);
        super.method_25394(context, mouseX, mouseY, delta);
    }

    @Override
    public void method_25419() {
        // Unlike addToggle, the cycle buttons never call save themselves, so closing the screen is
        // what persists their choices.
        QuarovexConfig.save();
        class_310.method_1551().method_1507(this.parent);
    }
}
