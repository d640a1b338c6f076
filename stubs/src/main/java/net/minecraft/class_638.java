// Stand-in for Minecraft 1.20.1's client.world.ClientWorld (entities and blocks put there by the host) (class_638): only what Quarovex, its tests and the example use; no game logic. Not shipped.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class class_638 implements class_1922 {
    private static final class_2680 AIR = new class_2248(0, false).method_9564();

    private final List<class_1297> entities = new ArrayList<>();
    private final Map<class_2338, class_2680> blocks = new HashMap<>();

    public void addEntity(class_1297 entity) {
        entities.add(entity);
    }

    public void setBlockState(class_2338 pos, class_2680 state) {
        blocks.put(new class_2338(pos.method_10263(), pos.method_10264(), pos.method_10260()), state);
    }

    public Iterable<class_1297> method_18112() {
        return entities;
    }

    @Override
    public class_2680 method_8320(class_2338 pos) {
        return blocks.getOrDefault(new class_2338(pos.method_10263(), pos.method_10264(), pos.method_10260()), AIR);
    }

    public long method_8532() {
        // Fixed at 6000; the game's time of day advances every tick.
        return 6000L;
    }
}
