/*
 * Drives chunk pregeneration and the chunk profiler by calling mixin hook methods by name through
 * GameHarness. host weaves MinecraftServerMixin into a server whose player manager is built with
 * 4, adds one world holding one player at block (8, 64, 8), which is chunk (0, 0), and calls the
 * shutdown hook so no pregeneration state carries over from an earlier test. The config then asks
 * for batches of 2 every tick within radius 2. tick runs the after-tick hook once and returns only
 * the chunks that hook requested.
 */
package com.quarovex.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quarovex.GameHarness;
import com.quarovex.config.QuarovexConfig;
import com.quarovex.mixin.ChunkBacklogMixin;
import com.quarovex.mixin.ChunkNoiseSamplerMixin;
import com.quarovex.mixin.ChunkStatusMixin;
import com.quarovex.mixin.MinecraftServerMixin;
import com.quarovex.mixin.NoiseChunkGeneratorMixin;
import com.quarovex.mixin.PlayerManagerMixin;
import com.quarovex.mixin.client.ChunkBuilderMixin;
import com.quarovex.mixin.client.RebuildTaskMixin;
import com.quarovex.profile.ChunkProfiler;
import com.quarovex.render.ClientChunkLoad;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

import net.minecraft.class_1923;
import net.minecraft.class_2806;
import net.minecraft.class_3193;
import net.minecraft.class_3215;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3324;
import net.minecraft.class_638;
import net.minecraft.class_750;
import net.minecraft.class_761;
import net.minecraft.class_846;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

class ServerHooksTest {
    private final class_3324 playerManager = new class_3324(4);
    private MinecraftServer server;
    private class_3215 chunks;
    private final class_3222 player = new class_3222(8, 64, 8);

    @BeforeEach
    void host() {
        GameHarness.start();
        ClientChunkLoad.clear();
        server = GameHarness.weave(MinecraftServerMixin.class, MinecraftServer.class,
                new Class<?>[] {class_3324.class}, playerManager);
        class_3218 world = new class_3218();
        world.method_18456().add(player);
        server.getWorldList().add(world);
        chunks = world.method_14178();
        GameHarness.call(server, "quarovex$onShutdown", GameHarness.ci());
        QuarovexConfig.chunkPregeneration = true;
        QuarovexConfig.chunkPregenIntervalTicks = 1;
        QuarovexConfig.chunkPregenPerBatch = 2;
        QuarovexConfig.chunkPregenRadius = 2;
    }

    /** One server tick; returns the chunks it asked for. */
    private List<class_1923> tick() {
        // Tickets only accumulate here, so the ones this tick added are those past the count taken
        // before it.
        int before = chunks.getTickets().size();
        GameHarness.call(server, "quarovex$afterTick", (BooleanSupplier) () -> true, GameHarness.ci());
        return chunks.getTickets().subList(before, chunks.getTickets().size()).stream()
                .map(class_3215.Ticket::pos).toList();
    }

    /**
     * Chebyshev distance in chunks: a chunk at (5, -3) from centre (0, 0) is on ring 5.
     */
    private static int ring(class_1923 pos, int centerX, int centerZ) {
        return Math.max(Math.abs(pos.field_9181 - centerX), Math.abs(pos.field_9180 - centerZ));
    }

    @Test
    void eachTickAsksForTheNearestUnloadedChunksBeyondTheViewDistance() {
        // Chunk (-5, 0) counts as loaded, so it must not be requested.
        chunks.setLoaded(-5, 0);
        List<class_1923> first = tick();
        // Two chunks, each on ring 5 with squared distance 25, so both come from (5, 0), (0, 5)
        // and (0, -5): the nearest chunks just past the 4 given to the player manager.
        assertEquals(2, first.size());
        for (class_1923 pos : first) {
            assertEquals(5, ring(pos, 0, 0));
            assertEquals(25, pos.field_9181 * pos.field_9181 + pos.field_9180 * pos.field_9180);
        }
        assertFalse(first.contains(new class_1923(-5, 0)));
        assertEquals("quarovex_pregen", chunks.getTickets().get(0).type().toString());
        assertEquals(0, chunks.getTickets().get(0).radius());

        List<class_1923> second = tick();
        assertEquals(2, second.size());
        // The next tick moves on to two other chunks instead of asking for the same ones again.
        assertTrue(second.stream().noneMatch(first::contains));

        // Block x 56 lies in chunk 3 (56 / 16 = 3.5, rounded down), so the next requests sit on
        // ring 5 around (3, 0).
        player.method_5814(3 * 16 + 8, 64, 8);
        List<class_1923> moved = tick();
        assertTrue(moved.stream().allMatch(pos -> ring(pos, 3, 0) == 5), moved.toString());

        // After the player-leave hook, and again after the shutdown hook, the next tick returns
        // exactly the chunks of moved: both hooks drop the progress, so requesting starts over at
        // the nearest chunks.
        GameHarness.call(new PlayerManagerMixin() {}, "quarovex$onPlayerLeave", player, GameHarness.ci());
        assertEquals(moved, tick());
        tick();
        GameHarness.call(server, "quarovex$onShutdown", GameHarness.ci());
        assertEquals(moved, tick());
    }

    @Test
    void aBusyServerOrClientOrTheSwitchOffStopsPregeneration() {
        // A tick time of 40 stops requests while 5 allows them; with 5, a published client load
        // still stops them, and so does switching pregeneration off.
        server.setTickTime(40f);
        assertEquals(List.of(), tick());
        server.setTickTime(5f);
        ClientChunkLoad.publish(1, 0);
        assertEquals(List.of(), tick());
        ClientChunkLoad.clear();
        QuarovexConfig.chunkPregeneration = false;
        assertEquals(List.of(), tick());
    }

    @Test
    void theProfilerReportsEveryPartOfTheChunkPath() throws InterruptedException {
        // stop returns false when no profile is running, as it does again after the report at the
        // end.
        assertFalse(ChunkProfiler.stop());
        ChunkProfiler.start(60);

        NoiseChunkGeneratorMixin generator = new NoiseChunkGeneratorMixin() {};
        ChunkNoiseSamplerMixin sampler = new ChunkNoiseSamplerMixin() {};
        // Each begin hook is followed by its matching end hook: noise generation wraps sampler
        // setup, the density fill and one counted block state.
        GameHarness.call(generator, "quarovex$beginNoise", new CallbackInfoReturnable<>("test", false));
        GameHarness.call(ChunkNoiseSamplerMixin.class, "quarovex$beginSetup", new CallbackInfoReturnable<>("test", false));
        GameHarness.call(ChunkNoiseSamplerMixin.class, "quarovex$endSetup", new CallbackInfoReturnable<>("test", false));
        GameHarness.call(sampler, "quarovex$beginFill", new double[4], null, GameHarness.ci());
        GameHarness.call(sampler, "quarovex$endFill", new double[4], null, GameHarness.ci());
        GameHarness.call(sampler, "quarovex$countBlockState", new CallbackInfoReturnable<>("test", false));
        GameHarness.call(generator, "quarovex$endNoise", new CallbackInfoReturnable<>("test", false));

        ChunkStatusMixin status = new ChunkStatusMixin() {
            @Override
            public String toString() {
                return "features";
            }
        };
        CallbackInfoReturnable<CompletableFuture<?>> done =
                new CallbackInfoReturnable<>("test", false, CompletableFuture.completedFuture(null));
        // The work runs inside the task method: the future is already complete when it returns.
        GameHarness.call(status, "quarovex$beginTask", done);
        // Sleeping 20 ms between the begin hook and the profile hook makes each features task last
        // at least 20 ms, which the report check below relies on.
        Thread.sleep(20);
        GameHarness.call(status, "quarovex$profileGeneration", null, null, null, null, null, null, null, done);
        GameHarness.call(status, "quarovex$beginTask", done);
        Thread.sleep(20);
        GameHarness.call(status, "quarovex$profileLoad", null, null, null, null, null, done);

        RebuildTaskMixin rebuild = new RebuildTaskMixin() {};
        GameHarness.call(rebuild, "quarovex$beginRender", 0f, 0f, 0f, new class_750(), new CallbackInfoReturnable<>("test", false));
        GameHarness.call(rebuild, "quarovex$endRender", 0f, 0f, 0f, new class_750(), new CallbackInfoReturnable<>("test", false));

        // The builder runs tasks on the calling thread through Runnable::run, and its upload
        // budget hook runs twice.
        class_846 builder = GameHarness.weave(ChunkBuilderMixin.class, class_846.class,
                new Class<?>[] {class_638.class, class_761.class, Executor.class, boolean.class, class_750.class},
                new class_638(), new class_761(), (Executor) Runnable::run, true, new class_750());
        GameHarness.call(builder, "quarovex$budgetUploads", GameHarness.ci());
        GameHarness.call(builder, "quarovex$budgetUploads", GameHarness.ci());

        // The backlog offers two holders, at levels 33 and 30, and is sampled five times; the
        // report must then give a maximum of 1 not ready.
        ChunkBacklogMixin backlog = new ChunkBacklogMixin() {
            @Override
            protected Iterable<class_3193> method_17264() {
                return List.of(new class_3193(33, class_2806.field_12803), new class_3193(30, new class_2806("noise")));
            }
        };
        for (int i = 0; i < 5; i++) {
            GameHarness.call(backlog, "quarovex$sampleBacklog", (BooleanSupplier) () -> true, GameHarness.ci());
        }
        // A tick with pregeneration off requests no chunk, but the tick hook still runs while the
        // profile is on.
        QuarovexConfig.chunkPregeneration = false;
        tick();

        // stop returns true when it ends a profile and logs the report; every listed section must
        // be there, and none of the texts for an empty section.
        String log = GameHarness.captureLog(() -> assertTrue(ChunkProfiler.stop()));
        for (String section : new String[] {"noise целиком", "создание сэмплера", "заполнение плотностей",
                "1 вызовов", "сборка меша секции", "кадр", "потоков в пуле", "максимум не готовых: 1",
                "ждут сборки меша"}) {
            assertTrue(log.contains(section), section + " in " + log);
        }
        assertFalse(log.contains("(нет выборок") || log.contains("(ничего не происходило)")
                || log.contains("(нового рельефа не генерировалось)"), log);
        // Task lines start with two spaces and features; the third field must read at least 20,
        // the milliseconds slept before each task ended.
        List<String> tasks = log.lines().filter(line -> line.startsWith("  features ")).toList();
        assertEquals(2, tasks.size(), log);
        for (String task : tasks) {
            assertTrue(Double.parseDouble(task.trim().split("\\s+")[2]) >= 20, task);
        }
        assertFalse(ChunkProfiler.stop());
    }
}
