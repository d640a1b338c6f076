/*
 * Collects, for each layer, the objects to draw in the current frame. beginFrame empties one list
 * per entry of class_1921.method_22720(), add appends to the list whose layer matches by identity,
 * endFrame marks the lists ready, and get hands out the live list. beginFrame must run before the
 * first add, because add reads layers, which only init fills.
 */
package com.quarovex.render;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;

import net.minecraft.class_1921;

import org.jetbrains.annotations.Nullable;

public final class TerrainDrawLists {

    private TerrainDrawLists() {}

    private static List<class_1921> layers;
    private static ObjectArrayList<Object>[] lists;
    private static boolean ready;

    private static void init() {
        if (lists != null) return;
        layers = class_1921.method_22720();
        lists = new ObjectArrayList[layers.size()];
        for (int i = 0; i < lists.length; i++) {
            // The lists are cleared rather than replaced each frame, so their 2048-slot capacity
            // is kept.
            lists[i] = new ObjectArrayList<>(2048);
        }
    }

    public static void beginFrame() {
        init();
        for (ObjectArrayList<Object> list : lists) {
            list.clear();
        }
        ready = false;
    }

    public static void add(class_1921 layer, Object chunkInfo) {
        int index = indexOf(layer);
        // A layer that is not in the list is dropped without notice.
        if (index >= 0) {
            lists[index].add(chunkInfo);
        }
    }

    public static void endFrame() {
        ready = true;
    }

    public static void invalidate() {
        if (lists != null) {
            for (ObjectArrayList<Object> list : lists) {
                list.clear();
            }
        }
        ready = false;
    }

    public static boolean isReady() {
        return ready;
    }

    @Nullable
    public static ObjectArrayList<Object> get(class_1921 layer) {
        if (lists == null) return null;
        int index = indexOf(layer);
        return index < 0 ? null : lists[index];
    }

    private static int indexOf(class_1921 layer) {
        for (int i = 0; i < layers.size(); i++) {
            if (layers.get(i) == layer) return i;
        }
        return -1;
    }
}
