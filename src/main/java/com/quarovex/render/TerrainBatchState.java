package com.quarovex.render;

/**
 * Флаг «видимый набор секций устарел»: его ставят все, кто меняет террейн или настройки,
 * а сбрасывает проход видимости, пересобрав списки. Изначально поднят.
 */
public final class TerrainBatchState {

    private TerrainBatchState() {}

    /**
     * Volatile, so a mark from any thread is seen by the next check. It starts true, so the first
     * visibility pass always rebuilds.
     */
    private static volatile boolean dirty = true;

    public static void markDirty() {
        dirty = true;
    }

    public static boolean isDirty() {
        return dirty;
    }

    public static void clearDirty() {
        dirty = false;
    }
}
