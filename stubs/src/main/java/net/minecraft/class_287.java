// Stand-in for Minecraft 1.20.1's client.render.BufferBuilder (its built-buffer types) (class_287): only what Quarovex, its tests and the example use; no game logic. Not shipped.
package net.minecraft;

import java.nio.ByteBuffer;

public class class_287 {
    /** BufferBuilder.DrawParameters. */
    public record class_4574(class_293 comp_749, int comp_750, int comp_751, class_293.class_5596 comp_752,
                             class_293.class_5595 comp_753, boolean comp_754, boolean comp_755) {
    }

    /** BufferBuilder.BuiltBuffer: vertex bytes, then index bytes, with their parameters. */
    public static class class_7433 {
        private final ByteBuffer vertices;
        private final ByteBuffer indices;
        private final class_4574 parameters;

        public class_7433(ByteBuffer vertices, ByteBuffer indices, class_4574 parameters) {
            this.vertices = vertices;
            this.indices = indices;
            this.parameters = parameters;
        }

        public ByteBuffer method_43581() {
            return vertices;
        }

        public ByteBuffer method_43582() {
            return indices;
        }

        public class_4574 method_43583() {
            return parameters;
        }

        /** The game frees the native memory here; these buffers belong to the caller. */
        public void method_43585() {
        }
    }
}
