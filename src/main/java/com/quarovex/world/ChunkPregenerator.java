package com.quarovex.world;

import com.quarovex.config.QuarovexConfig;
import com.quarovex.render.ClientChunkLoad;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1923;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3230;
import net.minecraft.server.MinecraftServer;

/**
 * Server-side chunk pregeneration. Every few ticks, for each player, a bounded batch of
 * unloaded chunks in a ring beyond the view distance gets a temporary ticket, so Minecraft's
 * own chunk loading generates them and the ticket expires on its own.
 *
 * The ring of offsets around the viewer is computed once and reused; each player has a cursor
 * so successive batches cover different chunks. Chunks that are already loaded are skipped.
 */
public final class ChunkPregenerator {
    private ChunkPregenerator() {
    }

    /** Ticket level used for the pregen tickets. */
    private static final int TICKET_LEVEL = 33;

    private static class_3230<class_1923> ticketType;
    private static LongArrayList offsets;
    private static int offsetsRadius = -1;
    private static int offsetsInner = -1;

    private static final Map<UUID, Cursor> CURSORS = new HashMap<>();

    /** Per-player position in the shared offset ring; reset whenever the player changes chunk. */
    private static final class Cursor {
        long chunk = Long.MIN_VALUE;
        int index;
    }

    private static int tickCounter;

    /** Called once per server tick. */
    public static void tick(MinecraftServer server) {
        if (!QuarovexConfig.chunkPregeneration) {
            return;
        }
        // The counter resets only when a batch is attempted, so a batch is considered once every
        // chunkPregenIntervalTicks ticks. A value of 1 or less means every tick.
        if (++tickCounter < QuarovexConfig.chunkPregenIntervalTicks) {
            return;
        }
        tickCounter = 0;

        // skip the batch entirely if the server is already behind its tick budget
        if (server.method_3830() > QuarovexConfig.chunkPregenTickBudgetMs) {
            return;
        }
        // skip while the client is still busy loading chunks
        if (ClientChunkLoad.isBusy()) {
            return;
        }

        int viewDistance = server.method_3760().method_14568();
        // The outer bound is the view distance plus the configured radius, and the inner bound is
        // the view distance, so a radius of 0 or less yields an empty ring.
        ensureOffsets(viewDistance + QuarovexConfig.chunkPregenRadius, viewDistance);
        if (offsets.isEmpty()) {
            return;
        }

        for (class_3218 world : server.method_3738()) {
            for (class_3222 player : world.method_18456()) {
                pregenerateAround(world, player);
            }
        }
    }

    /** Adds a bounded batch of unloaded chunk tickets around one player, continuing their cursor. */
    private static void pregenerateAround(class_3218 world, class_3222 player) {
        class_1923 center = player.method_31476();
        long centerKey = center.method_8324();
        Cursor cursor = CURSORS.computeIfAbsent(player.method_5667(), uuid -> new Cursor());
        // Moving to another chunk restarts the ring from its nearest offsets. Staying put lets
        // each batch resume where the last one stopped, and once the ring is exhausted nothing
        // more is requested until the player moves.
        if (cursor.chunk != centerKey) {
            cursor.chunk = centerKey;
            cursor.index = 0;
        }

        int added = 0;
        int budget = QuarovexConfig.chunkPregenPerBatch;
        // Already loaded chunks do not count against the budget, so one batch may scan the whole
        // ring.
        while (added < budget && cursor.index < offsets.size()) {
            long packed = offsets.getLong(cursor.index++);
            // The high 32 bits hold x and the low 32 bits hold z; the int cast restores a negative
            // z, e.g. low bits 0xFFFFFFFF give -1.
            int chunkX = center.field_9181 + (int) (packed >> 32);
            int chunkZ = center.field_9180 + (int) packed;
            if (world.method_14178().method_12123(chunkX, chunkZ)) {
                continue; // already loaded
            }
            // request the chunk through a temporary ticket
            class_1923 pos = new class_1923(chunkX, chunkZ);
            // The argument is 33 minus TICKET_LEVEL, which is 0 with the current level.
            world.method_14178().method_17297(ticketType(), pos, 33 - TICKET_LEVEL, pos);
            added++;
        }
    }

    private static class_3230<class_1923> ticketType() {
        // Created once, so a later change to chunkPregenLifetime is not picked up, even after
        // reset.
        if (ticketType == null) {
            ticketType = class_3230.method_20628(
                    "quarovex_pregen",
                    Comparator.comparingLong(class_1923::method_8324),
                    QuarovexConfig.chunkPregenLifetime);
        }
        return ticketType;
    }

    private static void ensureOffsets(int radius, int inner) {
        // Rebuilt only when the view distance or the configured radius changes.
        if (offsets != null && offsetsRadius == radius && offsetsInner == inner) {
            return;
        }
        offsetsRadius = radius;
        offsetsInner = inner;

        // With view distance 10 and radius 4 the ring holds 29 × 29 − 21 × 21 = 400 offsets.
        LongArrayList list = new LongArrayList();
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                // Chebyshev distance, matches the vanilla chunk square
                int distance = Math.max(Math.abs(x), Math.abs(z));
                if (distance <= inner || distance > radius) {
                    continue;
                }
                // Masking z keeps its sign bits from overwriting x, e.g. x = 2, z = -1 packs to
                // 0x00000002FFFFFFFF.
                list.add(((long) x << 32) | (z & 0xFFFFFFFFL));
            }
        }
        // nearest-first
        list.sort((a, b) -> {
            // Ordered by squared Euclidean distance, so nearer chunks in the square ring come
            // first.
            int ax = (int) (a >> 32);
            int az = (int) a;
            int bx = (int) (b >> 32);
            int bz = (int) b;
            return Integer.compare(ax * ax + az * az, bx * bx + bz * bz);
        });
        offsets = list;
    }

    /** Drops a player's pregen cursor once they disconnect. */
    public static void onPlayerLeave(UUID uuid) {
        CURSORS.remove(uuid);
    }

    public static void reset() {
        CURSORS.clear();
        // Nulling offsets forces a rebuild on the next batch.
        offsets = null;
        offsetsRadius = -1;
    }
}
