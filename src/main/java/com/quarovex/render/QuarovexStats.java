/*
 * Holds per-frame render counters: beginFrame zeroes them, the culling and region-drawing code
 * bumps them during the frame, and the getters read whatever has built up since the last reset.
 */
package com.quarovex.render;

public final class QuarovexStats {

    private QuarovexStats() {}

    private static int culledEntities;
    private static int culledBlockEntities;
    private static int drawnRegions;
    private static int regionDraws;

    public static void beginFrame() {
        culledEntities = 0;
        culledBlockEntities = 0;
        drawnRegions = 0;
        regionDraws = 0;
    }

    public static void entityCulled() {
        culledEntities++;
    }

    public static void blockEntityCulled() {
        culledBlockEntities++;
    }

    /**
     * drawnRegions counts calls, while regionDraws sums their sections, so calls with 3 and 5 give
     * 2 and 8.
     */
    public static void regionDrawn(int sections) {
        drawnRegions++;
        regionDraws += sections;
    }

    public static int getCulledEntities() {
        return culledEntities;
    }

    public static int getCulledBlockEntities() {
        return culledBlockEntities;
    }

    public static int getDrawnRegions() {
        return drawnRegions;
    }

    public static int getRegionDraws() {
        return regionDraws;
    }
}
