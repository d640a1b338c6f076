/*
 * Picks the executor for chunk mesh builds. With dedicatedMeshThreads off, the caller's executor
 * is returned unchanged. Otherwise a fixed pool of daemon threads is built on the first get and
 * reused until shutdown drops it, after which the next get builds a fresh one. The thread count is
 * meshThreadCount when that is positive; otherwise it is derived from the core count.
 */
package com.quarovex.render;

import com.quarovex.Quarovex;
import com.quarovex.config.QuarovexConfig;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class MeshWorkerPool {

    private MeshWorkerPool() {}

    private static ExecutorService pool;

    public static Executor get(Executor vanilla) {
        if (!QuarovexConfig.dedicatedMeshThreads) return vanilla;
        if (pool == null) {
            pool = create();
        }
        return pool;
    }

    private static ExecutorService create() {
        int threads = QuarovexConfig.meshThreadCount > 0
            ? QuarovexConfig.meshThreadCount
            : defaultThreadCount();

        AtomicInteger counter = new AtomicInteger(1);
        ThreadFactory factory = task -> {
            Thread thread = new Thread(task, "Quarovex Mesh " + counter.getAndIncrement());
            thread.setDaemon(true);
            thread.setPriority(Math.max(Thread.MIN_PRIORITY, Thread.NORM_PRIORITY - 1));
            return thread;
        };

        Quarovex.LOGGER.info("Сборка мешей чанков: свой пул из {} потоков", threads);
        return Executors.newFixedThreadPool(threads, factory);
    }

    // Все ядра, кроме двух, но не меньше двух и не больше шести потоков.
    private static int defaultThreadCount() {
        int cores = Runtime.getRuntime().availableProcessors();
        // With 4 cores this gives 2 and with 8 it gives 6, while 16 cores are capped at 6. With 2
        // cores the result is 0, which is raised to 2.
        return Math.max(2, Math.min(cores - 2, 6));
    }

    public static void shutdown() {
        if (pool != null) {
            pool.shutdownNow();
            pool = null;
        }
    }
}
