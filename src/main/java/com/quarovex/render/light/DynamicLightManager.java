package com.quarovex.render.light;

import com.quarovex.config.QuarovexConfig;
import com.quarovex.shader.TerrainShaderProgram;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1542;
import net.minecraft.class_1747;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2248;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_638;

/**
 * Collects a bounded set of nearby light-emitting entities and uploads them to
 * the terrain shader's dynamic-light uniform slots each frame.
 *
 * <p>Dropped and held light-emitting items and burning entities within the
 * configured range are scanned; the first {@link #MAX_LIGHTS} found are kept,
 * with positions stored relative to the camera.</p>
 */
public final class DynamicLightManager {
    /** Matches the shader's fixed light array size. */
    public static final int MAX_LIGHTS = 8;

    /**
     * Slots are allocated once and reused every frame. collect overwrites only the first count
     * entries; slots at or above count keep stale data.
     */
    private static final List<DynamicLightSource> POOL = new ArrayList<>();
    private static int count;

    static {
        for (int i = 0; i < MAX_LIGHTS; i++) {
            POOL.add(new DynamicLightSource());
        }
    }

    private DynamicLightManager() {
    }

    public static int getCount() {
        return count;
    }

    /** Light level of a stack: the block's default-state luminance for block items, fixed levels for a few other items. */
    private static int luminance(class_1799 stack) {
        if (stack.method_7960()) {
            return 0;
        }
        if (stack.method_7909() instanceof class_1747 blockItem) {
            class_2248 block = blockItem.method_7711();
            class_2680 state = block.method_9564();
            return state.method_26213();
        }
        if (stack.method_31574(class_1802.field_8187)) {
            // Lava bucket
            return 15;
        }
        if (stack.method_31574(class_1802.field_8894) || stack.method_31574(class_1802.field_28410)) {
            return 10;
        }
        return 0;
    }

    /**
     * Every branch writes all three components, so the shared color array never keeps a previous
     * entity's hue.
     */
    private static void colorFor(class_1799 stack, float[] target) {
        if (stack.method_31574(class_1802.field_8187)
                || stack.method_31574(class_1802.field_8810)
                || stack.method_31574(class_1802.field_16539)
                || stack.method_31574(class_1802.field_17346)
                || stack.method_31574(class_1802.field_8693)) {
            // Warm orange light
            target[0] = 1.0f;
            target[1] = 0.72f;
            target[2] = 0.38f;
        } else if (stack.method_31574(class_1802.field_22001)
                || stack.method_31574(class_1802.field_22016)
                || stack.method_31574(class_1802.field_23842)) {
            // Cool blue light
            target[0] = 0.45f;
            target[1] = 0.80f;
            target[2] = 1.0f;
        } else {
            // Default warm white
            target[0] = 1.0f;
            target[1] = 0.92f;
            target[2] = 0.78f;
        }
    }

    /** Rebuilds the light buffer for the current frame. */
    public static void collect(class_243 cameraPosition) {
        // Reset first so that every early return leaves an empty buffer and upload sends zero
        // lights.
        count = 0;
        if (!QuarovexConfig.dynamicLightsActive()) {
            return;
        }
        class_310 client = class_310.method_1551();
        class_638 world = client.field_1687;
        if (world == null) {
            return;
        }

        double maxDistance = QuarovexConfig.dynamicLightRange;
        // Squared distance avoids a square root per entity; a range of 24 compares against 576.
        double maxDistanceSquared = maxDistance * maxDistance;
        // One scratch array is reused for every entity. Each path that reaches set has just
        // written it, through colorFor or the fire override.
        float[] color = new float[3];

        for (class_1297 entity : world.method_18112()) {
            // Lights are kept in entity iteration order, not nearest first; once eight are found,
            // the rest of the world is skipped.
            if (count >= MAX_LIGHTS) {
                break;
            }
            if (entity.method_5707(cameraPosition) > maxDistanceSquared) {
                continue;
            }

            int level = 0;
            if (entity instanceof class_1542 item) {
                class_1799 stack = item.method_6983();
                level = luminance(stack);
                colorFor(stack, color);
            } else if (entity instanceof class_1309 living) {
                class_1799 main = living.method_6047();
                class_1799 off = living.method_6079();
                int mainLevel = luminance(main);
                int offLevel = luminance(off);
                level = Math.max(mainLevel, offLevel);
                // On a tie the main hand wins, and the color follows whichever hand supplied the
                // level.
                colorFor(mainLevel >= offLevel ? main : off, color);
            }
            // Entities on fire emit at least level 12 in a fire hue
            if (entity.method_5809() && level < 12) {
                level = 12;
                color[0] = 1.0f;
                color[1] = 0.65f;
                color[2] = 0.30f;
            }
            // Other entity types get a level only from burning; anything still at 0 is skipped
            // without using a slot.
            if (level <= 0) {
                continue;
            }

            // Just below the eyes for the camera entity, mid-body otherwise
            double lightY = entity == client.method_1560()
                    ? entity.method_23318() + entity.method_5751() - 0.4
                    : entity.method_23318() + entity.method_17682() * 0.5;
            // The subtraction is done in double before the float cast, so offsets stay precise
            // even at large world coordinates.
            POOL.get(count).set(
                    (float) (entity.method_23317() - cameraPosition.field_1352),
                    (float) (lightY - cameraPosition.field_1351),
                    (float) (entity.method_23321() - cameraPosition.field_1350),
                    color[0], color[1], color[2],
                    level);
            count++;
        }
    }

    /** Uploads the light buffer and the per-pixel quality mode to the given program. */
    public static void upload(TerrainShaderProgram program) {
        program.setInt("DynamicLightCount", count);
        program.setFloat("DynamicLightQuality", QuarovexConfig.dynamicLightsQuality ? 1.0f : 0.0f);
        // Only the first count entries are set; uniform slots at or above count keep whatever the
        // program last held.
        for (int i = 0; i < count; i++) {
            DynamicLightSource light = POOL.get(i);
            program.setVec4("DynamicLightPos[" + i + "]", light.x, light.y, light.z, light.radius);
            program.setVec3("DynamicLightColor[" + i + "]", light.red, light.green, light.blue);
        }
    }
}
