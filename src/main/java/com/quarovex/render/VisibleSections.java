/*
 * Keeps the set of section keys marked visible during a frame, so other code can test a box or a
 * block position against it. beginFrame clears the set but leaves ready as it was. endFrame sets
 * ready, and only invalidate resets it.
 */
package com.quarovex.render;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import net.minecraft.class_238;
import net.minecraft.class_4076;

public final class VisibleSections {

    private VisibleSections() {}

    private static final LongOpenHashSet VISIBLE = new LongOpenHashSet(8192);
    private static boolean ready;

    public static void beginFrame() {
        VISIBLE.clear();
    }

    public static void add(int sectionX, int sectionY, int sectionZ) {
        VISIBLE.add(class_4076.method_18685(sectionX, sectionY, sectionZ));
    }

    public static void endFrame() {
        ready = true;
    }

    public static void invalidate() {
        VISIBLE.clear();
        ready = false;
    }

    public static boolean isReady() {
        return ready;
    }

    public static boolean intersectsVisible(class_238 box) {
        int minX = class_4076.method_32204(box.field_1323);
        int minY = class_4076.method_32204(box.field_1322);
        int minZ = class_4076.method_32204(box.field_1321);
        int maxX = class_4076.method_32204(box.field_1320);
        int maxY = class_4076.method_32204(box.field_1325);
        int maxZ = class_4076.method_32204(box.field_1324);

        // Every key in the inclusive range built from the six box fields is tested, and the method
        // returns on the first hit. A box whose minimum and maximum map to the same values checks
        // one key, and an empty set always gives false.
        for (int sy = minY; sy <= maxY; sy++) {
            for (int sz = minZ; sz <= maxZ; sz++) {
                for (int sx = minX; sx <= maxX; sx++) {
                    if (VISIBLE.contains(class_4076.method_18685(sx, sy, sz))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static boolean isSectionVisible(int blockX, int blockY, int blockZ) {
        return VISIBLE.contains(class_4076.method_18685(
            class_4076.method_18675(blockX),
            class_4076.method_18675(blockY),
            class_4076.method_18675(blockZ)
        ));
    }
}
