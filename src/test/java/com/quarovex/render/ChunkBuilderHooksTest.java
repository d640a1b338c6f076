/*
 * Tests three chunk-builder hooks on a class_846 woven from ChunkBuilderMixin. The first is the
 * per-frame upload budget that drains field_4443. The second is the load flag that each upload
 * call publishes to ClientChunkLoad from field_20992. The third is the swap of the game's mesh
 * executor for a pool of named threads. GAME_EXECUTOR runs tasks inline; it is passed in as the
 * game's executor and must come back unchanged when dedicated threads are off.
 */
package com.quarovex.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quarovex.GameHarness;
import com.quarovex.config.QuarovexConfig;
import com.quarovex.mixin.client.ChunkBuilderMixin;

import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.class_638;
import net.minecraft.class_750;
import net.minecraft.class_761;
import net.minecraft.class_846;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

class ChunkBuilderHooksTest {
    /**
     * Runs each task on the calling thread; the last test compares it by identity.
     */
    private static final Executor GAME_EXECUTOR = Runnable::run;
    private class_846 builder;

    @BeforeEach
    void host() {
        GameHarness.start();
        builder = GameHarness.weave(ChunkBuilderMixin.class, class_846.class,
                new Class<?>[] {class_638.class, class_761.class, Executor.class, boolean.class, class_750.class},
                new class_638(), new class_761(), GAME_EXECUTOR, true, new class_750());
    }

    /** Queues uploads of about a millisecond each; returns the counter they bump. */
    private AtomicInteger queueUploads(int count) {
        // Each queued upload sleeps about 1 ms, so a 100 µs budget cannot fit even one and only
        // the minimum count should run.
        AtomicInteger done = new AtomicInteger();
        for (int i = 0; i < count; i++) {
            builder.field_4443.add(() -> {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                done.incrementAndGet();
            });
        }
        return done;
    }

    private boolean upload() {
        CallbackInfo ci = GameHarness.ci();
        GameHarness.call(builder, "quarovex$budgetUploads", ci);
        return ci.isCancelled();
    }

    @Test
    void theBudgetRunsAtLeastTheMinimumAndGrowsWithTheBacklog() {
        QuarovexConfig.chunkUploadBudgetMicros = 100;
        QuarovexConfig.chunkUploadMaxBudgetMicros = 50000;
        QuarovexConfig.chunkUploadBacklog = 40;
        AtomicInteger done = queueUploads(30);
        // With a 100 µs budget and a backlog threshold of 40 above the 30 queued, only the minimum
        // runs. The 26 left imply that minimum is 4 (30 − 26).
        assertTrue(upload());
        assertEquals(QuarovexConfig.minChunkUploadsPerFrame, done.get());
        assertEquals(26, builder.field_4443.size());

        // A threshold of 10, below the 26 queued, lets the budget grow toward the 50000 µs
        // maximum, so more than 8 uploads have run in total.
        QuarovexConfig.chunkUploadBacklog = 10;
        assertTrue(upload());
        assertTrue(done.get() > 2 * QuarovexConfig.minChunkUploadsPerFrame, "ran " + done.get());

        // With the budget off the hook must not cancel and the queue must stay untouched, leaving
        // the uploads to the game's own path.
        QuarovexConfig.chunkUploadBudget = false;
        int queued = builder.field_4443.size();
        assertFalse(upload());
        assertEquals(queued, builder.field_4443.size());
    }

    @Test
    void eachUploadCallPublishesTheClientLoad() {
        // A value of 3 must mark the client busy and 0 must clear it, so every call republishes
        // the flag.
        builder.field_20992 = 3;
        upload();
        assertTrue(ClientChunkLoad.isBusy());
        builder.field_20992 = 0;
        upload();
        assertFalse(ClientChunkLoad.isBusy());
    }

    private static Executor builderExecutor() {
        // The static hook takes the game's executor and returns the one the builder should use.
        return (Executor) GameHarness.call(ChunkBuilderMixin.class, "quarovex$useMeshPool", GAME_EXECUTOR);
    }

    @Test
    void meshBuildsRunOnTheModsThreadsUntilTheBuilderStops() throws InterruptedException {
        QuarovexConfig.meshThreadCount = 3;
        Executor pool = builderExecutor();
        Set<String> names = new ConcurrentSkipListSet<>();
        // Each task waits until all three have counted down, so the three must run at the same
        // time on different threads. With fewer threads the wait times out after 5 s and fewer
        // names are collected.
        CountDownLatch together = new CountDownLatch(3);
        for (int i = 0; i < 3; i++) {
            pool.execute(() -> {
                names.add(Thread.currentThread().getName());
                together.countDown();
                try {
                    together.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            });
        }
        assertTrue(together.await(5, TimeUnit.SECONDS));
        assertEquals(new TreeSet<>(Set.of("Quarovex Mesh 1", "Quarovex Mesh 2", "Quarovex Mesh 3")), names);
        // While the pool is running, a second call returns the same pool.
        assertSame(pool, builderExecutor());

        // Stopping shuts the pool down, and the next call builds a new one. The second stop shuts
        // that new pool down too.
        GameHarness.call(builder, "quarovex$stopMeshPool", GameHarness.ci());
        assertTrue(((ExecutorService) pool).isShutdown());
        Executor next = builderExecutor();
        assertNotSame(pool, next);
        GameHarness.call(builder, "quarovex$stopMeshPool", GameHarness.ci());

        QuarovexConfig.dedicatedMeshThreads = false;
        // With dedicated threads off the hook returns the executor it was given.
        assertSame(GAME_EXECUTOR, builderExecutor());
    }
}
