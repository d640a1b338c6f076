// Stand-in for Minecraft 1.20.1's server.world.ChunkTicketType (class_3230): only what Quarovex, its tests and the example use; no game logic. Not shipped.
package net.minecraft;

import java.util.Comparator;

public class class_3230<T> {
    private final String name;

    private class_3230(String name) {
        this.name = name;
    }

    public static <T> class_3230<T> method_20628(String name, Comparator<T> argumentComparator, int expiryTicks) {
        // The comparator and the expiry are ignored here; the game's ticket type keeps both.
        return new class_3230<>(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
