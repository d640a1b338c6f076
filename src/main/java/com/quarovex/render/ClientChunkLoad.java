package com.quarovex.render;

public final class ClientChunkLoad {

    private ClientChunkLoad() {}

    private static volatile int pendingBuilds;
    private static volatile int pendingUploads;
    private static volatile long updatedAtMs;

    /**
     * The three fields are written separately, so a reader may pair the counts of two different
     * publishes.
     */
    public static void publish(int builds, int uploads) {
        pendingBuilds = builds;
        pendingUploads = uploads;
        updatedAtMs = System.currentTimeMillis();
    }

    // Снимок старше секунды считается устаревшим — без таймаута последнее
    // ненулевое значение навсегда «зависло» бы, если публикации прекратились.
    public static boolean isBusy() {
        if (System.currentTimeMillis() - updatedAtMs > 1000L) return false;
        return pendingBuilds > 0 || pendingUploads > 0;
    }

    public static void clear() {
        pendingBuilds = 0;
        pendingUploads = 0;
        // A zero timestamp always reads as stale, so isBusy stays false until the next publish.
        updatedAtMs = 0L;
    }
}
