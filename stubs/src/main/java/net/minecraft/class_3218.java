// Stand-in for Minecraft 1.20.1's server.world.ServerWorld (its players and chunk manager) (class_3218): only what Quarovex, its tests and the example use; no game logic. Not shipped.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_3218 {
    private final List<class_3222> players = new ArrayList<>();
    private final class_3215 chunkManager = new class_3215();

    public List<class_3222> method_18456() {
        return players;
    }

    public class_3215 method_14178() {
        return chunkManager;
    }
}
