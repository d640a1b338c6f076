// Stand-in for Minecraft 1.20.1's client.render.chunk.ChunkBuilder (class_846): only what Quarovex, its tests and the example use; no game logic. Not shipped.
package net.minecraft;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

public class class_846 {
    public final Queue<Runnable> field_4443 = new ConcurrentLinkedQueue<>();
    public volatile int field_20992;
    public final Executor executor;

    public class_846(class_638 world, class_761 worldRenderer, Executor executor, boolean is64Bits, class_750 buffers) {
        // Only the executor is kept and the other arguments are ignored; the game builds chunks
        // from them.
        this.executor = executor;
    }

    /** Runs every queued upload; the game calls it once a frame. */
    public void method_22761() {
        Runnable upload;
        while ((upload = field_4443.poll()) != null) {
            upload.run();
        }
    }

    public void method_3619() {
        field_4443.clear();
    }

    /** ChunkBuilder.ChunkData. */
    public static class class_849 {
        public final Set<class_1921> field_4450 = new HashSet<>();
    }

    /** ChunkBuilder.BuiltChunk: one VertexBuffer per block layer and the section's corner. */
    public static class class_851 {
        public final Map<class_1921, class_291> field_4462 = new HashMap<>();
        private final class_2338.class_2339 origin = new class_2338.class_2339().method_10103(-1, -1, -1);
        private class_849 data = new class_849();

        public void method_3653(int x, int y, int z) {
            origin.method_10103(x, y, z);
        }

        public class_2338 method_3670() {
            return origin;
        }

        public class_849 method_3677() {
            return data;
        }

        public void setData(class_849 data) {
            this.data = data;
        }
    }
}
