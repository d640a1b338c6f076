// Stand-in for Minecraft 1.20.1's server.world.ServerChunkManager (loaded chunks and the tickets it was given; no generation) (class_3215): only what Quarovex, its tests and the example use; no game logic. Not shipped.
package net.minecraft;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.List;

public class class_3215 extends class_2802 {
    /** One addTicket call. */
    public record Ticket(class_3230<?> type, class_1923 pos, int radius, Object argument) {
    }

    private final LongSet loaded = new LongOpenHashSet();
    private final List<Ticket> tickets = new ArrayList<>();

    public void setLoaded(int x, int z) {
        loaded.add(new class_1923(x, z).method_8324());
    }

    @Override
    public boolean method_12123(int x, int z) {
        return loaded.contains(new class_1923(x, z).method_8324());
    }

    /**
     * Only records the call and loads nothing, unlike the game's ticket manager.
     */
    public <T> void method_17297(class_3230<T> type, class_1923 pos, int radius, T argument) {
        tickets.add(new Ticket(type, pos, radius, argument));
    }

    public List<Ticket> getTickets() {
        return tickets;
    }
}
