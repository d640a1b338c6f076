package com.quarovex.render;

import com.quarovex.config.QuarovexConfig;

import java.util.Queue;

public final class ChunkUploadBudget {

    private ChunkUploadBudget() {}

    // Загрузки выполняются, пока не истечёт бюджет времени на кадр, но в любом
    // случае не меньше minChunkUploadsPerFrame штук.
    public static void drain(Queue<Runnable> uploadQueue) {
        int pending = uploadQueue.size();
        if (pending == 0) return;

        // The deadline is fixed from the queue depth at entry, so uploads queued during the drain
        // neither lengthen nor shorten this frame's budget.
        long deadline = System.nanoTime() + budgetNanosFor(pending);
        int minPerFrame = QuarovexConfig.minChunkUploadsPerFrame;
        int done = 0;
        Runnable upload;
        while ((upload = uploadQueue.poll()) != null) {
            upload.run();
            // The check runs after each upload, so a non-empty queue always gets at least one
            // upload; if minPerFrame is zero or less, only the deadline stops the loop.
            if (++done >= minPerFrame && System.nanoTime() >= deadline) {
                break;
            }
        }
    }

    // Бюджет растёт пропорционально глубине очереди сверх порога backlog.
    // При pending в диапазоне (backlog, 2*backlog] бюджет масштабируется линейно
    // от базового до максимального, зажимаясь на верхней границе. Это даёт
    // плавный разгон без резких скачков и автоматически приходит к максимуму,
    // если очередь продолжает расти.
    private static long budgetNanosFor(int pending) {
        long base = QuarovexConfig.chunkUploadBudgetMicros * 1000L;
        // Raising max to at least base keeps the extra time from going negative.
        long max = Math.max(base, QuarovexConfig.chunkUploadMaxBudgetMicros * 1000L);
        int backlog = QuarovexConfig.chunkUploadBacklog;

        if (backlog <= 0 || pending <= backlog) {
            return base;
        }
        // With base 2000 µs, max 6000 µs, backlog 100 and 150 pending, overload is 0.5 and the
        // budget is 4000 µs.
        double overload = Math.min(1.0, (double) (pending - backlog) / (double) backlog);
        long extra = (long) ((max - base) * overload);
        return base + extra;
    }
}
