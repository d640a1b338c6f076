// Stand-in for Minecraft 1.20.1's block.entity.BlockEntity (class_2586): only what Quarovex, its tests and the example use; no game logic. Not shipped.
package net.minecraft;

public class class_2586 {
    private final class_2338 pos;

    public class_2586(class_2338 pos) {
        this.pos = pos;
    }

    public class_2338 method_11016() {
        return pos;
    }
}
